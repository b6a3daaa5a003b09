/*
 * One sync pass for the stored session: uploads its scope's outbox, then removes the originals
 * the server has verified. ErpApi serializes its requests on lock.
 */
package com.aldeza.inspection

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object FleetSync {
    val lock = Any()
    @Volatile var progress: SyncProgress? = null

    fun run(context: Context, stop: () -> Boolean) {
        val vault = SessionVault(context)
        val session = vault.read() ?: return
        val api = vault.api(session)
        Outbox(context).use { outbox ->
            SyncEngine(outbox, FileMediaReader()) { progress = it }.sync(session.scope, api, stop)
            outbox.cleanup(session.scope, api, stop)
        }
    }

    fun schedule(context: Context) {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
            JobInfo.Builder(1, ComponentName(context, FleetSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build(),
        )
    }
}
