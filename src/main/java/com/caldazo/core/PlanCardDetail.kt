package com.caldazo.core

/** Which detail panel a plan card shows. */
enum class PlanCardDetail { flight, nonFlight, none }
