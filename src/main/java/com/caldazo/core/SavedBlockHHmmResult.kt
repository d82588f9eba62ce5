/*
 * Pairs an off-block string with a block-in string as one value.
 */
package com.caldazo.core

data class SavedBlockHHmmResult(val offBlock: String, val blockIn: String)
