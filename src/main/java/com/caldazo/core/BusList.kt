package com.caldazo.core

/** Filtered bus list: the buses that are [mine], the ones [shown], and a [total] count. */
data class BusList(val mine: List<CrewBus>, val shown: List<CrewBus>, val total: Int)
