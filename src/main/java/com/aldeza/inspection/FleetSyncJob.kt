/*
 * Runs a sync pass on a single background thread, then reports whether outbox items remain for the
 * stored session's scope so the scheduler can retry. Each start creates a fresh stop flag, which
 * onStopJob and onDestroy set.
 */
package com.aldeza.inspection

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a fleet sync pass off the main thread and asks to be rescheduled while outbox work remains.
 */
class FleetSyncJob : JobService() {

    private val worker = Executors.newSingleThreadExecutor()
    private var stopped = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        val flag = AtomicBoolean(false)
        stopped = flag
        worker.execute {
            var partial = true
            try {
                FleetSync.run(this) { flag.get() }
                // No stored session counts as fully done; an exception skips this line and leaves
                // partial true.
                partial = SessionVault(this).read()?.let { session -> Outbox(this).use { it.pending(session.scope).isNotEmpty() } } ?: false
            } catch (_: Exception) {
                // Failures leave the job marked for rescheduling.
            }
            // Once the flag is set, jobFinished is skipped and onStopJob's true return asks for
            // the reschedule instead.
            if (!flag.get()) {
                jobFinished(params, partial)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.set(true)
        return true
    }

    override fun onDestroy() {
        stopped.set(true)
        worker.shutdown()
        super.onDestroy()
    }
}
