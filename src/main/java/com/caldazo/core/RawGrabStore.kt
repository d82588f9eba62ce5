/*
 * Stores raw grabbed content as files under an escrow directory and returns a RawGrab for each
 * one. Both save overloads name the file from a second-precision UTC timestamp, the source's
 * rawValue and an upper-cased random UUID, then pass the bytes to writeAtomically.
 * documentsDirectory must be set before any call that falls back to the escrow directory.
 */
package com.caldazo.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Writes escrow files with a filesystem-safe, sortable name:
 * `<ISO-8601 UTC, seconds, '-' separators>-<SOURCE>-<UUID>.<extension>`.
 */
object RawGrabStore {
    /** The host app sets this to the app Documents directory. */
    @Volatile
    var documentsDirectory: File? = null

    private fun escrowDirectory(): File = escrowDirectoryURL()

    /** `<Documents>/escrow`, created if missing. */
    fun escrowDirectoryURL(): File {
        val documents = documentsDirectory
            ?: error("RawGrabStore.documentsDirectory is not set")
        val directory = File(documents, "escrow")
        // mkdirs returns false when the directory already exists, so the last isDirectory check
        // still succeeds if the directory appeared between the checks.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("cannot create ${directory.path}")
        }
        return directory
    }

    fun purgeEscrowFiles(directory: File? = null): Int {
        val target = directory ?: escrowDirectoryURL()
        val children = target.listFiles()
            ?: throw IOException("cannot list ${target.path}")
        // Deletion stops at the first entry that cannot be removed, leaving later ones in place;
        // the result counts top-level entries, 0 for an empty directory.
        for (child in children) {
            if (!child.deleteRecursively()) throw IOException("cannot delete ${child.path}")
        }
        return children.size
    }

    /** An optional directory replaces Documents/escrow as the target. */
    fun save(html: String, url: String, source: GrabSource, directory: File? = null): RawGrab {
        val id = UUID.randomUUID()
        val grabbedAt = Instant.now()
        val target = directory ?: escrowDirectory()
        val name = "${filenameTimestamp(grabbedAt)}-${source.rawValue}-${id.toString().uppercase()}.html"
        val file = File(target, name)
        val body = html.toByteArray(Charsets.UTF_8)
        writeAtomically(file, body)
        return RawGrab(id, grabbedAt, source, url, file)
    }

    fun save(data: ByteArray, fileExtension: String, url: String, source: GrabSource): RawGrab {
        val id = UUID.randomUUID()
        val grabbedAt = Instant.now()
        val target = escrowDirectory()
        val name = "${filenameTimestamp(grabbedAt)}-${source.rawValue}-${id.toString().uppercase()}.$fileExtension"
        val file = File(target, name)
        writeAtomically(file, data)
        return RawGrab(id, grabbedAt, source, url, file)
    }

    /**
     * Truncation drops fractional seconds, and colons become hyphens, so 12:34:56 appears as
     * 12-34-56.
     */
    private fun filenameTimestamp(from: Instant): String =
        from.truncatedTo(ChronoUnit.SECONDS).toString().replace(":", "-")

    /** Write to a hidden temp file in the target's directory, then move into place. */
    internal fun writeAtomically(file: File, bytes: ByteArray) {
        // The temp file sits beside the target so the move stays on one filesystem, as ATOMIC_MOVE
        // needs, and readers never see a partly written file.
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.writeBytes(bytes)
        try {
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }
}
