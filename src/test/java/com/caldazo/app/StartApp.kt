package com.caldazo.app

import com.caldazo.stubs.AndroidKeyStoreStub
import com.caldazo.stubs.CalendarProviderStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the app under Robolectric as a fresh install starts, with
 * the real CaldaZoApp and MainActivity from the manifest, and prints what the screen shows. With
 * -Dcompany=ID it types the ID into the setup screen, presses Continue and prints the Plan tab.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        // The Android host's parts that Robolectric lacks: the device calendar and the keystore.
        CalendarProviderStub.register()
        AndroidKeyStoreStub.register()
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.idle(500)
        show("Start", screen)
        val company = System.getProperty("company").orEmpty()
        if (company.isNotBlank() && screen.has("Continue")) {
            screen.type(company)
            screen.click("Continue")
            screen.waitFor("Last import")
            show("Plan tab", screen)
        }
    }

    private fun show(title: String, screen: Screen) {
        println("==== $title ====")
        screen.texts().forEach { println(it) }
    }
}
