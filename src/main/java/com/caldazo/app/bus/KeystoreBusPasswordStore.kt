/*
 * Keeps one password encrypted at rest. save() encrypts it with an AES-256 GCM key held in the
 * Android Keystore and stores the fresh IV and ciphertext as one Base64 string in private
 * preferences, and get() reverses this. key() returns the stored key or creates it on first use,
 * so save and get share it without setup. Any failure reading the blob deletes it, so a broken
 * entry becomes an empty store rather than a repeated error.
 */
package com.caldazo.app.bus

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM key in the Android Keystore; the ciphertext sits in a private
 * SharedPreferences (iv:ct, Base64).
 */
class KeystoreBusPasswordStore(context: Context) : BusPasswordStore {
    /**
     * On-disk names; changing any makes existing installs forget their bus
     * password.
     */
    private companion object {
        const val ALIAS = "com.caldazo.bus.password"
        const val FILE = "caldazo_bus_secret"
        const val BLOB = "password"
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val TAG = "CaldaZo"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun get(): String? {
        val blob = prefs.getString(BLOB, null) ?: return null
        return runCatching {
            // Base64 output never contains ':' so the split is unambiguous. parts[0] is the IV and
            // parts[1] the ciphertext with its 128-bit GCM tag, and a blob missing a part throws
            // into the failure path.
            val parts = blob.split(":").map { Base64.decode(it, Base64.NO_WRAP) }
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, parts[0]),
            )
            String(cipher.doFinal(parts[1]), Charsets.UTF_8)
        }.getOrElse { error ->
            Log.w(TAG, "saved bus password unreadable, forgetting it (${error::class.java.simpleName})")
            // Covers a lost or replaced key, a failed tag check or a malformed blob, and after the
            // delete the next get() returns null at once.
            delete()
            null
        }
    }

    override fun save(password: String): Boolean = runCatching {
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed, so the cipher picks a fresh one for each save, read back below through
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        // commit() so the returned result reflects the write.
        val blob = "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        prefs.edit().putString(BLOB, blob).commit()
    }.getOrElse { error ->
        Log.e(TAG, "saving the bus password failed (${error::class.java.simpleName})")
        // The previously stored blob is left untouched on failure.
        false
    }

    override fun delete() {
        prefs.edit().remove(BLOB).commit()
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // Reached only when no key exists under ALIAS. A new key cannot decrypt a blob written
        // under an earlier one, so get() would then discard that blob.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(spec)
        return generator.generateKey()
    }
}
