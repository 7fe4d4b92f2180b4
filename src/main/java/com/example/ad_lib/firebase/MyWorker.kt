package com.example.ad_lib.firebase

import StringLookup.StringDecryptor
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs as the WorkManager job enqueued for FCM data messages. It writes one debug log entry and
 * returns success, so WorkManager never retries it.
 */
class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d(TAG, StringDecryptor.decrypt("", ""))
        // Indicate whether the work finished successfully with the Result

        return Result.success()
    }

    companion object {
        val TAG = StringDecryptor.decrypt("", "")
    }
}
