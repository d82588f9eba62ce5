/*
 * Robolectric tests of the Export tab against a stub calendar provider that holds one owner-access
 * calendar named Work. Each test opens the app already set up with the portal company ID, switches
 * to Export, and then grants access, creates a calendar or denies access. The chosen calendar is
 * held in two places: the app setting export.calendarID and the export hub's selectedCalendarID.
 * The restart test clears only the hub field to stand for a new process, and expects the tab to
 * restore it from the setting.
 */
package com.caldazo.app

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import com.caldazo.core.PortalPages
import com.caldazo.stubs.CalendarProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * Read and write permissions are granted together, and only by the tests that call
     * grantPermissions; the denial test grants neither, so the tab has to ask.
     */
    private val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    private lateinit var calendars: CalendarProviderStub
    private var workID = 0L

    @Before fun calendarWithOneCalendar() {
        calendars = CalendarProviderStub.register()
        val uri = calendars.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        })
        // The stub's insert returns a content URI ending in the new row's ID. The tab stores that
        // ID as a string, which is why the assertions compare against workID.toString().
        workID = uri.lastPathSegment!!.toLong()
    }

    /**
     * Waiting for "Last import" first means the Plan tab has loaded before Export is clicked.
     */
    private fun exportTab(): Screen = startApp(PortalPages.companyID).apply {
        waitFor("Last import")
        click("Export")
        waitFor("CALENDAR EXPORT")
    }

    @Test fun grantedAccessListsCalendarsAndAPickSurvivesARestart() {
        shadowOf(Seed.app).grantPermissions(*permissions)
        val screen = exportTab()
        screen.waitFor("Work")
        screen.click("Work")
        assertEquals(workID.toString(), Seed.app.settings.getString("export.calendarID"))
        // A new process starts with no selection; the tab restores the stored one.
        Seed.app.exportHub.selectedCalendarID = null
        val again = exportTab()
        again.waitUntil { Seed.app.exportHub.selectedCalendarID == workID.toString() }
        assertTrue(again.isEnabled("Sync"))
    }

    @Test fun aNewCalendarIsCreatedSelectedAndStored() {
        shadowOf(Seed.app).grantPermissions(*permissions)
        val screen = exportTab()
        screen.waitFor("New calendar…")
        screen.click("New calendar…")
        screen.type("Duties")
        screen.click("Create")
        screen.waitUntil { Seed.app.settings.getString("export.calendarID").isNotEmpty() }
        val id = Seed.app.settings.getString("export.calendarID")
        assertEquals(id, Seed.app.exportHub.selectedCalendarID)
        // Querying the provider by _ID checks that the new calendar exists as a row, not only as a
        // stored setting.
        assertEquals(1, calendars.query(CalendarContract.Calendars.CONTENT_URI, null, "${CalendarContract.Calendars._ID} = ?", arrayOf(id), null).count)
    }

    @Test fun aDeniedPermissionOffersOpenSettings() {
        val screen = exportTab()
        screen.waitFor("Grant access")
        screen.click("Grant access")
        screen.denyLastPermissionRequest()
        screen.waitFor("Open Settings")
    }
}
