package com.caldazo.core

/**
 * The crew-card fields of a flight's detail block.
 */
data class CrewCard(
    var position: String = "",
    var companyID: String = "",
    var qualifier: String = "",
    var englishName: String = "",
    var nickname: String = "",
    var chineseName: String = "",
)
