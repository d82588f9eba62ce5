/*
 * Hosts the app's Compose UI. The database result held by CaldaZoApp picks the branch. On success,
 * settings, database and import host become composition locals, purgeEscrowPIIOnce is launched,
 * and RootTabs or SetupScreen is shown by setup state. On failure, an error screen receives the
 * exception. Stopping the activity requests a widget refresh.
 */
package com.caldazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import com.caldazo.app.widget.WidgetRefresh

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as CaldaZoApp
        setContent {
            CaldaZoTheme {
                app.appDB.fold(
                    onSuccess = { db ->
                        CompositionLocalProvider(
                            LocalSettings provides app.settings,
                            LocalAppDB provides db,
                            LocalImportHost provides app.importHost,
                        ) {
                            // The effect is keyed on db, so it restarts only when a different
                            // database instance is supplied, not on every recomposition.
                            LaunchedEffect(db) { app.purgeEscrowPIIOnce(db) }
                            if (app.settings.setup.isComplete) RootTabs() else SetupScreen(app.settings)
                        }
                    },
                    onFailure = { DatabaseUnavailableScreen(it) },
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // ask the widgets to refresh when the activity goes to the background
        WidgetRefresh.request(this)
    }
}
