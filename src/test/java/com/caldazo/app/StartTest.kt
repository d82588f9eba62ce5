package com.caldazo.app

import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.RuntimeEnvironment
import com.caldazo.app.import_.PortalImportModel
import com.caldazo.app.plan.PlanSession
import com.caldazo.core.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app's MainActivity as a launch does; with [companyID] it is set up already. The
 *  Plan's process-wide model is dropped first, as a new process would start without it. */
fun startApp(companyID: String? = null): Screen {
    PlanSession::class.java.getDeclaredField("model").apply { isAccessible = true }.set(null, null)
    // An import left open by the last start ends with its process.
    val active = Class.forName("com.caldazo.app.import_.ActiveImport").getDeclaredField("current").apply { isAccessible = true }
    ((active.get(null) as Pair<*, *>?)?.second as PortalImportModel?)?.dispose()
    active.set(null, null)
    resumeComposeDispatch()
    val app = (RuntimeEnvironment.getApplication() as CaldaZoApp)
    if (companyID != null) {
        app.settings.companyID = companyID
        app.settings.base = "TPE"
    }
    return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { idle() }
}

/**
 * Compose's main-thread dispatcher outlives a test, but Robolectric clears the main looper and
 * the Choreographer between tests: a dispatch it had asked for then never comes, and no window
 * recomposes again. Ask for it again when one is outstanding.
 */
private fun resumeComposeDispatch() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
    if (field("scheduledFrameDispatch") == true || field("scheduledTrampolineDispatch") == true) {
        val callback = field("dispatchCallback")
        (field("handler") as Handler).post(callback as Runnable)
        main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun freshInstallShowsSetupThenTheTabs() {
        val screen = startApp()
        assertTrue(screen.has("Company ID"))
        assertFalse(screen.isEnabled("Continue"))
        screen.type("  ab123 ")
        screen.click("Continue")
        screen.waitFor("Crew Bus")
        val settings = (RuntimeEnvironment.getApplication() as CaldaZoApp).settings
        assertEquals("AB123", settings.companyID)
        assertEquals("TPE", settings.base)
        listOf("Plan", "Export", "Crew Bus", "Admin").forEach { assertTrue(it, screen.has(it)) }
    }

    @Test fun switchingTabsShowsEachTab() {
        val screen = startApp("AB123")
        screen.waitFor("Last import")
        screen.click("Export")
        screen.waitFor("Calendar Export".uppercase())
        screen.click("Admin")
        screen.waitFor("Identity".uppercase())
        screen.click("Plan")
        screen.waitFor("Last import")
    }

    @Test fun aDatabaseThatCannotOpenShowsTheErrorScreen() {
        val app = (RuntimeEnvironment.getApplication() as CaldaZoApp)
        app.appDB.getOrThrow().queue.close()
        AppDatabase.defaultDatabaseURL(app.filesDir).apply { delete(); mkdirs() }
        app.onCreate()
        val screen = startApp("AB123")
        assertTrue(screen.has("Your schedule can't be opened"))
        assertFalse(screen.has("Plan"))
    }
}
