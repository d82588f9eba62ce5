/*
 * Three reconcile outcomes: match, mismatch, or no reference to compare against.
 */
package com.caldazo.core

enum class ReconcileStatus { match, mismatch, noReference }
