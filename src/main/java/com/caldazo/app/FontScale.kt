package com.caldazo.app

import androidx.compose.ui.text.font.FontWeight

/** The text hierarchy, each level a TextToken. */
object FontScale {
    val label = TextToken.sans(9f, FontWeight.Bold)
    val caption = TextToken.sans(11f)
    val body = TextToken.sans(13f)
    val bodyStrong = TextToken.sans(13f, FontWeight.SemiBold)
    val title = TextToken.sans(15f, FontWeight.SemiBold)
    val subhead = TextToken.sans(15f, FontWeight.Medium)
    val headline = TextToken.sans(17f, FontWeight.SemiBold)
    /**
     * The data levels use TextToken.mono instead of sans, sized 11 to 28.
     */
    val dataS = TextToken.mono(11f)
    val dataM = TextToken.mono(13f)
    val dataL = TextToken.mono(16f)
    val dataHero = TextToken.mono(28f, FontWeight.SemiBold)
}
