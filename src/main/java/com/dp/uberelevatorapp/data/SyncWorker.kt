/*
 * Runs a background sync through CrmRepository when a user is signed in, and maps the outcome to a
 * WorkManager result.
 */
package com.dp.uberelevatorapp.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = CrmRepository(applicationContext)
        // Nothing to sync without a signed-in user.
        if (repo.session.user() == null) return Result.success()
        // An IOException asks WorkManager to retry later, while an ApiException ends this work as
        // failed.
        return try {
            repo.sync()
            Result.success()
        } catch (_: IOException) {
            Result.retry()
        } catch (_: ApiException) {
            Result.failure()
        }
    }
}
