/*
 * Drives the app through its Admin screen under Robolectric and checks what each Admin action
 * leaves behind: identity settings, the calendar permission state, the local-data counts, backup
 * sharing and restore, the two-step deletions, duty colours on the Plan tab and the home-screen
 * widget. Most tests call Seed.import() first, which yields three duties. admin() opens the screen
 * only after the home screen shows "Last import".
 */
package com.caldazo.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.datastore.preferences.core.emptyPreferences
import androidx.glance.appwidget.compose
import androidx.compose.ui.graphics.toArgb
import com.caldazo.app.admin.AdminModel
import com.caldazo.app.widget.NextDutyWidgetReceiver
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.MonthNames
import com.caldazo.core.PortalPages
import com.caldazo.stubs.AndroidKeyStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Runs before each test, so the stub is registered before startApp or AdminModel is created.
     */
    @Before fun keystore() = AndroidKeyStoreStub.register()

    /**
     * A getter, so it is looked up on each use rather than once when the test object is built.
     */
    private val queue get() = Seed.app.appDB.getOrThrow().queue

    /**
     * Admin is clicked only once "Last import" is on screen, and the helper returns only after the
     * IDENTITY section has rendered.
     */
    private fun admin(): Screen = startApp(PortalPages.companyID).apply {
        waitFor("Last import")
        click("Admin")
        waitFor("IDENTITY")
    }

    @Test fun identityEditsAreSavedAndACompanyChangeAsksFirst() {
        val screen = admin()
        // Fields are addressed by index: going by the assertions below, 0 is the name, 1 the base
        // and 2 the company ID.
        screen.type("Wang Da", 0)
        screen.type("tsa", 1)
        screen.type("zz999", 2)
        screen.click("Save")
        val settings = Seed.app.settings
        assertEquals("Wang Da", settings.pilotName)
        // The base is stored uppercased, so "tsa" becomes "TSA".
        assertEquals("TSA", settings.base)
        // Save does not apply a new company ID at once; it still holds the old value until
        // "Change" is confirmed in the dialog.
        assertEquals(PortalPages.companyID, settings.companyID)
        screen.waitFor("Change company ID?")
        screen.click("Change")
        // The confirmed ID is stored uppercased: "zz999" becomes "ZZ999".
        assertEquals("ZZ999", settings.companyID)
    }

    @Test fun calendarPermissionIsAskedAndADenialOffersOpenSettings() {
        val screen = admin()
        assertTrue(screen.has("NOT ASKED"))
        screen.click("Allow calendar access")
        // After a denial, the status reads DENIED and the screen offers a route to the system
        // settings.
        screen.denyLastPermissionRequest()
        screen.waitFor("DENIED")
        assertTrue(screen.has("Open Settings"))
    }

    @Test fun localDataShowsTheCountsAndTheBackupIsShared() {
        Seed.import()
        val screen = admin()
        screen.waitFor("Duties")
        val texts = screen.texts()
        // Reads the text that comes directly after a label, so each value must render right after
        // its label.
        fun value(label: String) = texts[texts.indexOf(label) + 1]
        assertEquals("3", value("Duties"))
        assertTrue(value("Months").contains(Seed.month.year.toString()))
        assertTrue(value("Page copies").toInt() > 0)
        assertTrue(value("Last import") != "Never" && value("Database").endsWith(" MB"))
        screen.click("Back up and share")
        // Sharing starts a chooser; the ACTION_SEND intent is nested in its EXTRA_INTENT, and its
        // stream is a FileProvider content URI.
        screen.waitUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val send = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://com.caldazo.app.fileprovider/"))
    }

    @Test fun restPlannerOpensFromAdmin() {
        Seed.import()
        val screen = admin()
        screen.click("Rest Planner ›")
        screen.waitFor("NRT")
    }

    @Test fun backupRestoresAndAFileThatIsNoBackupIsRefused() = runBlocking {
        Seed.import()
        val app = Seed.app
        val model = AdminModel(app.appDB.getOrThrow(), app.filesDir, app.cacheDir)
        val backup = model.backup()!!
        // Wiping inside a transaction means the restore has to bring back all three duties itself.
        queue.transaction { LogbookEntryRepository.wipeAllData(it) }
        model.restoreFrom(Uri.fromFile(backup), app.contentResolver)
        assertEquals("Restored 3 duties from backup.", model.dataStatus)
        assertEquals(3, LogbookEntryRepository.fetchScheduleEntries(queue).size)

        val text = File(app.cacheDir, "notes.txt").apply { writeText("not a backup") }
        // A plain text file is refused, and the three restored duties stay as they were.
        model.restoreFrom(Uri.fromFile(text), app.contentResolver)
        assertEquals("Restore failed: this file is not an EagleCrew backup. Nothing was changed.", model.dataStatus)
        assertEquals(3, LogbookEntryRepository.fetchScheduleEntries(queue).size)
    }

    @Test fun deleteCopiesThenDeleteAllInTwoSteps() {
        Seed.import()
        val screen = admin()
        screen.waitFor("Delete saved page copies")
        screen.click("Delete saved page copies")
        // The confirm label carries the count, for example "Delete 12 copies" or "Delete 1 copy",
        // so it is matched by pattern rather than by exact text.
        screen.click(screen.texts().first { Regex("Delete \\d+ cop.*").matches(it) })
        screen.waitUntil { queue.query("SELECT COUNT(*) FROM raw_grab") { it.long(0) }.single() == 0L }
        screen.click("Delete all records")
        // Deleting all records needs two confirmations, "Continue" and then "Delete everything".
        screen.click("Continue")
        screen.waitFor("This can't be undone")
        screen.click("Delete everything")
        screen.waitUntil { LogbookEntryRepository.fetchScheduleEntries(queue).isEmpty() }
        screen.click("Plan")
        // With no entries left, Plan shows the empty state for the seeded month.
        screen.waitFor("No schedule for ${MonthNames.name(Seed.month.month)} ${Seed.month.year}.")
    }

    @Test fun dutyColourSetHereShowsOnPlanAndResetRestoresTheDefault() {
        Seed.import()
        val screen = admin()
        screen.waitFor("Reset to Defaults")
        // Going by the two colour checks, colour 3 shows as coral and the reset restores jade.
        screen.click("Flight — Operating colour 3")
        screen.click("Plan")
        screen.waitFor("12 NRT")
        assertEquals(LightPal.dutyCoral.toArgb(), screen.textColor("12 NRT").toArgb())
        screen.click("Admin")
        screen.waitFor("Reset to Defaults")
        screen.click("Reset to Defaults")
        screen.click("Plan")
        screen.waitFor("12 NRT")
        assertEquals(LightPal.dutyJade.toArgb(), screen.textColor("12 NRT").toArgb())
    }

    /** The texts of the widget as Glance renders it for the home screen, through the receiver. */
    private suspend fun widgetTexts(): List<String> {
        val app = Seed.app
        // Composes the widget through its receiver with empty preferences, as the launcher would.
        val views = NextDutyWidgetReceiver().glanceAppWidget.compose(app, state = emptyPreferences())
        // Collects TextView texts depth-first; any other view adds nothing.
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Applying the views into a FrameLayout parent inflates them, so their texts can be read.
        return walk(views.apply(app, FrameLayout(app)))
    }

    @Test fun widgetShowsTheNextDutyOrItsEmptyState() = runBlocking {
        // Before any import the widget shows its empty state; after the import it shows the flight
        // number.
        assertTrue("No upcoming duty" in widgetTexts())
        Seed.import()
        assertTrue("BR12" in widgetTexts())
    }
}
