package com.caldazo.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * One import, from reading the months to saving them. A month that failed can be retried
 * without re-reading the months that read cleanly.
 */
class ImportRun(
    val months: List<String>,
    private val queue: Db,
    private val grabMonth: suspend (String, Int) -> MonthGrabResult,
    private val crewLogHours: (suspend (List<String>) -> CrewLogHoursMerge.Report?)? = null,
    private val runID: String = UUID.randomUUID().toString(),
    private val onProgress: (ImportRunProgress) -> Unit = {},
) {
    private val duties = mutableListOf<MergedDuty>()
    private val totalsByMonth = mutableMapOf<String, MonthlyTotals>()
    private val icsEntries = mutableListOf<ScheduleLogbookEntry>()
    private val icsSuspectKeys = mutableSetOf<LogbookEntryKey>()
    private val reconcileWarnings = mutableListOf<String>()
    private val outcomes = mutableListOf<MonthImportOutcome>()

    @Volatile private var cancelRequested = false
    @Volatile private var monthTask: Job? = null

    @Volatile private var monthWaiter: CompletableDeferred<Result<MonthGrabResult>>? = null

    /** The reading step, waited on — resolved by the month task's result or by [cancel]. */
    private suspend fun grab(month: String): MonthGrabResult {
        // A month not in the list gives -1 from indexOf; it is read as index 0.
        val index = months.indexOf(month).coerceAtLeast(0)
        val deferred = CompletableDeferred<Result<MonthGrabResult>>()
        // The waiter is set before the task launches, so that either the task or cancel can
        // complete it.
        monthWaiter = deferred
        // The month is read in a scope without the caller's Job, so the result reaches grab only
        // through the waiter. runCatching turns any throw into a Result, so the waiter is always
        // completed.
        monthTask = detachedScope().launch { finishWait(runCatching { grabMonth(month, index) }) }
        val result = try {
            deferred.await()
        } catch (e: CancellationException) {
            // The caller's cancellation does not reach the detached task, so it is cancelled here
            // by hand.
            monthTask?.cancel()
            throw e
        }
        // Rethrows the read's own exception, which read then records as a failed month.
        return result.getOrThrow()
    }

    /** A scope without the caller's Job, so the caller's cancellation does not reach what is launched in it. */
    private suspend fun detachedScope(): CoroutineScope =
        CoroutineScope(currentCoroutineContext().minusKey(Job))

    /** Completes the waiting deferred exactly once, whichever of result and cancellation lands first. */
    private fun finishWait(result: Result<MonthGrabResult>) {
        // Whichever of the task and cancel arrives second finds the waiter already cleared and
        // does nothing.
        val waiter = monthWaiter ?: return
        monthWaiter = null
        waiter.complete(result)
    }

    private var diff = ImportDiff()

    suspend fun start(): ImportOutcome = read(months)

    /** A fresh read of the months that failed. The months that read cleanly stay read. */
    suspend fun retry(failed: List<String>): ImportOutcome {
        // Only the failed outcomes of these months are dropped. A failed month added no duties, so
        // reading it again cannot duplicate them.
        outcomes.removeAll { it.error != null && it.month in failed }
        return read(failed)
    }

    fun cancel() {
        // The flag lets read report Cancelled instead of a failed month. Completing the waiter
        // makes a pending grab throw at once, without waiting for the task to stop.
        cancelRequested = true
        monthTask?.cancel()
        finishWait(Result.failure(CancellationException()))
    }

    /** Waits for the month task, if any, to finish. */
    suspend fun stopped() {
        monthTask?.join()
    }

    /** Writes the read duties, their crew and totals, and the change log in one transaction. */
    suspend fun save(): ImportOutcome {
        val entries = duties.map { it.entry }
        val deleted = try {
            queue.transaction {
                for (entry in entries) {
                    LogbookEntryRepository.upsertScheduleEntry(entry, it)
                }
                // Planned duties that vanished from the portal are deleted; their crew is kept
                // first for the crew comparison below.
                val crewByStable = mutableMapOf<String, List<CrewMemberRecord>>()
                val removed = buildList {
                    for (stableID in diff.vanishedPlanned) {
                        val key = LogbookEntryKey.fromStableID(stableID) ?: continue
                        val entry = LogbookEntryRepository.fetchEntry(key, it) ?: continue
                        // The crew is fetched before the delete, while its rows can still be read.
                        crewByStable[stableID] = LogbookEntryRepository.fetchCrew(key, it)
                        // Only rows actually deleted count as removed.
                        if (LogbookEntryRepository.deleteScheduleEntry(stableID, it) > 0) {
                            add(entry.scheduleProjection)
                        }
                    }
                }
                // A removed duty and a new one that replace each other are logged as one change.
                val links = ChangeLog.replacements(
                    removed,
                    diff.new,
                )
                // The new duty's schedule key to the removed entry it replaces.
                val replacements = links.associate { (old, new) -> scheduleKey(new) to old }
                // Replacements are logged as changed, the rest as added.
                for (entry in diff.new) {
                    val stableID = scheduleKey(entry)
                    if (replacements[stableID] != null) {
                        ChangeLog.append(ChangeKind.changed, stableID, ScheduleChangeList.dutyTitle(entry), ChangeLog.detail(ChangeLog.replacementFields(
                            replacements[stableID]!!,
                            entry,
                        )), runID, db = it)
                    } else {
                        ChangeLog.append(ChangeKind.added, stableID, ScheduleChangeList.dutyTitle(entry), runID = runID, db = it)
                    }
                }
                // Field changes on kept duties.
                for (change in diff.changes) {
                    ChangeLog.append(ChangeKind.changed, change.key, change.title, ChangeLog.detail(change.fields), runID, db = it)
                }
                // One row per duty whose crew actually changed, written before the replace
                // destroys what it compared against.
                for (merged in duties) {
                    val crew = merged.crew ?: continue
                    val key = merged.entry.key
                    // A duty that replaces a removed one is compared with the crew captured before
                    // that delete. Any other duty is compared with its current saved crew.
                    val before = replacements[key.stableID]?.let { old ->
                        crewByStable[scheduleKey(old)].orEmpty()
                    } ?: LogbookEntryRepository.fetchCrew(key, it)
                    val detail = ChangeLog.crewChange(before, crew)
                    if (detail != null) {
                        ChangeLog.append(
                            ChangeKind.crew,
                            key.stableID,
                            ScheduleChangeList.dutyTitle(merged.entry),
                            detail,
                            runID,
                            db = it,
                        )
                    }
                    // Replaced only after the comparison above has read the old crew.
                    LogbookEntryRepository.replaceCrew(key, crew, it)
                }
                for ((month, totals) in totalsByMonth) {
                    LogbookEntryRepository.upsertMonthlyTotals(month, totals, it)
                }
                // Removed duties that have a replacement were already logged as changed, so they
                // get no removed row.
                val stillThere = links.map { scheduleKey(it.first) }.toSet()
                for (entry in removed) {
                    val stableID = scheduleKey(entry)
                    if (stableID !in stillThere) {
                        ChangeLog.append(ChangeKind.removed, stableID, ScheduleChangeList.removedLabel(stableID), runID = runID, db = it)
                    }
                }
                LogbookEntryRepository.recordImportSaved(db = it)
                // The number of deleted duties becomes the transaction's result.
                removed.size
            }
        } catch (e: Exception) {
            // A failed save returns Stopped instead of throwing; the overlay and the crew-log pass
            // do not run.
            return ImportOutcome.Stopped("Saving failed: ${e.message ?: e.toString()}")
        }
        // After the commit: a failure in the overlay or the crew-log pass does not undo the save.
        overlayICS()
        // Started in a detached scope so it keeps running if the caller is cancelled; its result
        // is read through crewLogHoursMerge.
        crewLogHours?.let { task -> crewLogHoursMerge = detachedScope().async { task(months)?.outcome } }
        return ImportOutcome.Saved(entries.size, deleted)
    }

    /** The crew-log pass started by [save]. Null unless this run has one. */
    var crewLogHoursMerge: Deferred<CrewLogHoursMergeOutcome?>? = null
        private set

    private suspend fun read(months: List<String>): ImportOutcome {
        // Cleared so that a cancel from an earlier read does not stop this one.
        cancelRequested = false
        for (month in months) {
            if (cancelRequested) break
            onProgress(ImportRunProgress.Step(month, ImportStep.State.reading))
            try {
                val result = grab(month)
                record(month, result)
                onProgress(ImportRunProgress.Step(month, ImportStep.State.done))
            } catch (e: Exception) {
                // A cancel takes precedence over whatever error it caused in grab.
                if (cancelRequested) return ImportOutcome.Cancelled
                // If the caller itself was cancelled, this rethrows, so the cancellation is not
                // recorded as a failed month.
                coroutineContext.ensureActive()
                // A timed-out session ends the whole read; the months after it are not tried.
                if (e is PortalGrabError.SessionTimeout) return ImportOutcome.LogInAgain("sessionTimeout")
                outcomes.add(MonthImportOutcome.failure(month, pilotText(e)))
                onProgress(ImportRunProgress.Step(month, ImportStep.State.failed))
            }
        }
        if (cancelRequested) return ImportOutcome.Cancelled
        return decide()
    }

    private fun record(month: String, result: MonthGrabResult) {
        duties.addAll(result.duties)
        icsEntries.addAll(result.icsEntries)
        icsSuspectKeys.addAll(result.icsSuspectKeys)
        // With no totals, reconciliation gets a null block time.
        val reconciliation = TotalsReconciliation.reconcile(result.duties.map { it.entry }, result.totals?.blockHours)
        if (reconciliation.isMismatch) {
            reconcileWarnings.add(
                "${PortalGrabPipeline.monthTitle(month)}: duties add up to ${hhmm(reconciliation.summedFlightMin)}, EVA's Block Hr says ${hhmm(reconciliation.evaBlockMin ?: 0)}. Normal for a past month; for this month a duty may be missing.",
            )
        }
        // A month read again overwrites its earlier totals.
        result.totals?.let { totalsByMonth[month] = it }
        outcomes.add(MonthImportOutcome.success(month, result.duties.size))
    }

    /** Saves silently when every month read cleanly; otherwise stops or asks for review. */
    private suspend fun decide(): ImportOutcome {
        // If the saved schedule cannot be read, the diff runs against nothing.
        val existing = try {
            queue.read { LogbookEntryRepository.fetchScheduleEntries(it) }
        } catch (_: Exception) {
            // A failed read of the saved schedule is treated as an empty schedule.
            emptyList()
        }
        // Only months that read cleanly take part in the diff.
        val readMonths = outcomes.filter { it.error == null }.map { it.month }.toSet()
        // Duties come only from months that read cleanly, since failed months added none.
        diff = ScheduleImportDiff.diff(duties.map { it.entry }, existing, readMonths, true)
        val summary = ImportConfirmSummary(outcomes.sortedBy { it.month })
        // The run stops here when the summary does not allow a commit; nothing is saved.
        if (!summary.canCommit) return ImportOutcome.Stopped(summary.failureLines.joinToString(" "))
        return if (allOutcomesClean(outcomes)) {
            save()
        } else {
            ImportOutcome.NeedsReview(ConfirmPresentation(
                title = summary.title,
                countsLine = summary.countsLine,
                failures = summary.failureLines,
                newCount = diff.new.size,
                matchedCount = diff.matched.size,
                changedCount = diff.changed.size,
                removedCount = diff.vanishedPlanned.size,
                removals = diff.vanishedPlanned,
                warnings = reconcileWarnings,
                note = "Existing duties for the same flight are updated, not duplicated.",
                changes = diff.changes,
                failedMonths = outcomes.filter { it.error != null }.map { it.month },
            ))
        }
    }

    /** Overlays the ICS entries on the saved schedule; a failure here is ignored. */
    private fun overlayICS() {
        if (icsEntries.isEmpty()) return
        try {
            queue.transaction { db ->
                for (entry in icsEntries) {
                    // The same three fields as a portal duty's key, so an ICS entry lands on the
                    // matching saved row.
                    val key = LogbookEntryKey(entry.flightNo, entry.localDepDate, entry.depAirport)
                    val suspect = key in icsSuspectKeys
                    // Fetched before the upsert, so the change is measured against the old row.
                    val before = LogbookEntryRepository.fetchEntry(key, db)
                    LogbookEntryRepository.upsertICSEntry(entry, db, !suspect)
                    // Only entries that are not suspect and whose duty is not the portal's are logged.
                    if (!suspect && before?.source != EntrySource.portal) {
                        if (before != null) {
                            ScheduleChangeList.dutyChange(before.scheduleProjection, entry)?.let { change ->
                                ChangeLog.append(ChangeKind.changed, change.key, change.title, ChangeLog.detail(change.fields), runID, db = db)
                            }
                        } else {
                            // No saved duty here before: logged as added.
                            ChangeLog.append(ChangeKind.added, key.stableID, ScheduleChangeList.dutyTitle(entry), runID = runID, db = db)
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Builds an import that reads the months through the portal driver.
         */
        operator fun invoke(
            months: List<String>,
            driver: PortalPageDriver,
            escrow: GrabEscrow,
            queue: Db,
            timezones: Map<String, String>,
            companyID: String,
            base: String,
            runID: String = UUID.randomUUID().toString(),
            onProgress: (ImportRunProgress) -> Unit,
        ): ImportRun {
            // Grab progress is forwarded to the run's own progress callback.
            val pipeline = PortalGrabPipeline(driver, escrow, timezones, companyID, base, months.size) {
                onProgress(ImportRunProgress.Grab(it))
            }
            return ImportRun(
                months,
                queue,
                { month, index -> pipeline.grabMonth(month, index) },
                { keys -> CrewLogHoursMerge.run(keys, driver, escrow, queue, runID) },
                runID,
                onProgress,
            )
        }

        /** The text shown for a failed month: a parse error's own message, unless it is a month-select failure. */
        internal fun pilotText(error: Throwable): String {
            val message = (error as? ScheduleParseError)?.message
            // A month-select failure, or any error that is not a ScheduleParseError, gets the
            // generic retry text.
            if (message != null && !message.startsWith("Month select failed")) return message
            return "This month didn't come through from evaeagle. Tap Retry; if it keeps failing, send a screenshot."
        }
    }
}
