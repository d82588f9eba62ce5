/*
 * Review outcomes: timed export, all-day export, or held back for review.
 */
package com.caldazo.core

enum class ScheduleReviewState { ready, allDay, needsReview }
