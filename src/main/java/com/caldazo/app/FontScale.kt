package com.caldazo.app

import androidx.compose.ui.text.font.FontWeight

/** The text hierarchy, each level a TextToken. */
object FontScale {
    val label = TextToken.sf(9f, FontWeight.Bold)
    val caption = TextToken.sf(11f)
    val body = TextToken.sf(13f)
    val bodyStrong = TextToken.sf(13f, FontWeight.SemiBold)
    val title = TextToken.sf(15f, FontWeight.SemiBold)
    val subhead = TextToken.sf(15f, FontWeight.Medium)
    val headline = TextToken.sf(17f, FontWeight.SemiBold)
    /**
     * The data levels use TextToken.mono instead of sf, sized 11 to 28.
     */
    val dataS = TextToken.mono(11f)
    val dataM = TextToken.mono(13f)
    val dataL = TextToken.mono(16f)
    val dataHero = TextToken.mono(28f, FontWeight.SemiBold)
}
