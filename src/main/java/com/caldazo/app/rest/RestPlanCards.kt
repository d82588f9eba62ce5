package com.caldazo.app.rest

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.TextToken
import com.caldazo.app.admin.shareFile
import com.caldazo.core.LayoverContext
import com.caldazo.core.RestCardModel
import com.caldazo.core.RestPlan
import com.caldazo.core.RestWindow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The recommended sleep block, in station time. */
@Composable
internal fun SleepWindowCard(window: RestWindow, offsetMinutes: Int) {
    WindowRow(window, offsetMinutes, "Sleep")
}

/** When to seek and when to avoid daylight. */
@Composable
internal fun LightCard(plan: RestPlan, offsetMinutes: Int) {
    WindowRow(plan.lightSeek, offsetMinutes, "Seek light")
    HorizontalDivider(thickness = 1.dp, color = Pal.hairline)
    WindowRow(plan.lightAvoid, offsetMinutes, "Avoid light")
}

/** The last time for caffeine before the sleep window. */
@Composable
internal fun CaffeineCard(plan: RestPlan, offsetMinutes: Int) {
    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Last caffeine", color = Pal.ink, style = FontScale.body.style, modifier = Modifier.weight(1f))
        Text(stationTime(plan.caffeineCutoffUTC, offsetMinutes), color = Pal.ink, style = TextToken.mono(16f, FontWeight.SemiBold).style)
    }
}

/** Renders the rest card to a PNG in the cache share folder and opens the share sheet. */
internal suspend fun shareRestCard(context: Context, station: String, layover: LayoverContext, card: RestCardModel) {
    val file = File(File(context.cacheDir, "share"), "rest-$station-${layover.arrivalUTC.epochSecond}.png")
    withContext(Dispatchers.IO) { RestCardRenderer.savePng(card, file) }
    shareFile(context, file, "image/png", "Rest plan · $station")
}
