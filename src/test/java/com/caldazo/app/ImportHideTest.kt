/*
 * Makes the app debuggable and creates the debug-synth-running marker file in filesDir before
 * opening the import, so the import opens on a running import that offers Hide. Hide folds the
 * import host into a bar whose text starts with "Importing schedule, ", and clicking that bar
 * unfolds it again.
 */
package com.caldazo.app

import android.content.pm.ApplicationInfo
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The debug build's synthetic running import, in a process of its own. */
@RunWith(RobolectricTestRunner::class)
class ImportHideTest {
    @Test fun aRunningImportHidesIntoTheBarAndUnfolds() {
        val app = Seed.app
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        File(app.filesDir, "debug-synth-running").createNewFile()
        val screen = ImportTest().openImport(shows = "Hide")
        screen.click("Hide")
        assertTrue(app.importHost.folded)
        val bar = screen.texts().first { it.startsWith("Importing schedule, ") }
        screen.click(bar)
        assertFalse(app.importHost.folded)
    }
}
