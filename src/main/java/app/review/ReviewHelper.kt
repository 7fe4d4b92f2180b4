/*
 * Runs the Play in-app review in two asynchronous steps: it requests a ReviewInfo, then launches
 * the review flow with it. If either step fails, the code logs and calls onReviewTriggerFail with
 * the exception message or a fixed fallback. A successful launch only writes a log entry.
 */
package app.review

import android.app.Activity
import ads.AdContext
import app.analytics.Logger as AdLogger
import StringLookup.StringDecryptor
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

object ReviewHelper {

    fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            onReviewRequestDone(manager, activity, task)
        }
    }

    private fun onReviewRequestDone(manager: ReviewManager, activity: Activity, task: Task<*>) {
        if (task.isSuccessful) {
            // The task came from requestReviewFlow, so its result is a ReviewInfo. The cast is
            // needed only because the parameter is typed Task<*>.
            val info = task.result as ReviewInfo
            val flow = manager.launchReviewFlow(activity, info)
            // Success of the launched flow only means it finished; it does not tell whether the
            // user left a review.
            flow.addOnCompleteListener { onReviewFlowDone(task, it) }

        } else {
            AdLogger.log(StringDecryptor.decrypt(
                "", ""
            ) + task.exception?.localizedMessage)
            task.exception?.printStackTrace()
            AdContext.callback?.onReviewTriggerFail(task.exception?.localizedMessage ?: StringDecryptor.decrypt(
                "", ""
            ))
        }
    }

    private fun onReviewFlowDone(previousTask: Task<*>, task: Task<Void?>) {
        if (task.isSuccessful) {
            AdLogger.log(StringDecryptor.decrypt(
                "", ""
            ))

        } else {
            AdLogger.log(StringDecryptor.decrypt(
                "", ""
            ) + task.exception?.localizedMessage)
            // The host hears about a launch failure through the same callback used for a request
            // failure.
            AdContext.callback?.onReviewTriggerFail(task.exception?.localizedMessage ?: StringDecryptor.decrypt(
                "", ""
            ))
        }
    }
}
