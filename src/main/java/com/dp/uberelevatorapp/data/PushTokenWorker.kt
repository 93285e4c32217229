/*
 * Uploads the latest saved push token in the background once a network connection is available.
 * enqueue schedules a single unique job, and doWork reads the token from the "push" preferences
 * and hands it to CrmRepository.pushToken.
 */
package com.dp.uberelevatorapp.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException

class PushTokenWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        // REPLACE, so a token saved after an earlier run started is still sent.
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork("push-token", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(PushTokenWorker::class.java).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        }
    }

    override suspend fun doWork(): Result {
        // With no saved token there is nothing to send, so the job ends as success rather than
        // retrying.
        val token = applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null)
            ?: return Result.success()
        // pushToken does nothing when nobody is signed in.
        return try {
            CrmRepository(applicationContext).pushToken(token)
            Result.success()
        } catch (_: IOException) {
            Result.retry()
        } catch (_: ApiException) {
            Result.failure()
        }
    }
}
