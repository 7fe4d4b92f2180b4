/*
 * Shares a quote and a link either through the Facebook share dialog or through a send intent
 * aimed at a chosen app, with the system chooser as fallback. share records the method in
 * shareMethod and reports it to ThinkingTracker. Facebook results arrive through callbackManager
 * and intent results through handleActivityResult, which the host Activity must call from
 * onActivityResult. Both paths report to AdContext.callback and ThinkingTracker.
 */
package app.analytics

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.example.ad_lib.sdk.enums.ShareMethod
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import ads.AdContext
import StringLookup.StringDecryptor as StringCipher

/**
 * 分享入口
 */
object ShareHelper {

    /**
     * Holds the last method passed to share. The id helpers and the Facebook callbacks read it, so
     * a later share call changes what earlier callbacks report.
     */
    @JvmField
    var shareMethod: ShareMethod = ShareMethod.Type_System

    /**
     * A new one is created for each Facebook share. While it is still null, handleActivityResult
     * skips forwarding.
     */
    @JvmField
    var callbackManager: CallbackManager? = null

    fun getShareMethodId(): Int {
        return computeShareMethodId()
    }

    /**
     * Gives the tracking id sent with every ThinkingTracker call in this object, so a WhatsApp
     * share reports 1 and the system share reports 4.
     */
    fun computeShareMethodId(): Int {
        var shareMethodId = 4
        when (shareMethod) {
            ShareMethod.Type_Messenger -> {
                shareMethodId = 0
            }
            ShareMethod.Type_WhatsApp -> {
                shareMethodId = 1
            }
            ShareMethod.Type_FaceBook -> {
                shareMethodId = 2
            }
            ShareMethod.Type_Twitter -> {
                shareMethodId = 3
            }
            ShareMethod.Type_System -> {
                shareMethodId = 4
            }
        }
        return shareMethodId
    }

    /**
     * 分享
     */
    fun share(activity: Activity, quote: String, link: String, method: ShareMethod) {
        shareMethod = method
        // Tracking runs before any share starts, so it is sent even if the share later fails or
        // falls back.
        ThinkingTracker.trackIntProperty(computeShareMethodId())

        if (method == ShareMethod.Type_FaceBook) {
            shareToFacebook(activity, quote, link)
            return
        }
        val intent = Intent()
        intent.action = StringCipher.decrypt("", "")
        intent.putExtra(StringCipher.decrypt("", ""), "$quote\n$link")
        intent.type = StringCipher.decrypt("", "")
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        var pkgName: String? = null
        // System leaves pkgName null. The install check is then skipped and the intent starts with
        // no package set, so Android resolves it directly rather than through createChooser.
        when (method) {
            ShareMethod.Type_FaceBook -> {
                pkgName = StringCipher.decrypt("", "")
            }
            ShareMethod.Type_WhatsApp -> {
                pkgName = StringCipher.decrypt("", "")
            }
            ShareMethod.Type_Messenger -> {
                pkgName = StringCipher.decrypt("", "")
            }
            ShareMethod.Type_Twitter -> {
                pkgName = StringCipher.decrypt("", "")
            }
            ShareMethod.Type_System -> {
            }
        }

        var isInstall = true
        val packageManager = activity.packageManager
        // A missing app sets isInstall to false, which sends the intent to the chooser.
        if (pkgName != null) {
            try {
                packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                isInstall = false
            }

        }
        if (isInstall) {
            // If the targeted start throws, for example because no activity in that package
            // handles the intent, the package is cleared and the chooser is shown instead.
            try {
                intent.`package` = pkgName
                activity.startActivityForResult(intent, 999999)
            } catch (e: Exception) {
                intent.`package` = null
                activity.startActivityForResult(
                    Intent.createChooser(intent, StringCipher.decrypt("", "")),
                    999999
                )
            }

        } else {
            activity.startActivityForResult(Intent.createChooser(intent, StringCipher.decrypt("", "")), 999999)
        }
    }

    /**
     * facebook 分享
     */
    fun shareToFacebook(activity: Activity, quote: String, link: String) {
        // Any exception while setting up the dialog, SDK initialisation included, falls back to a
        // system share.
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity)
            }
            // 初始化 Facebook 分享回调
            callbackManager = CallbackManager.Factory.create()
            val linkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote(quote)
                .build()

            val shareDialog = ShareDialog(activity)
            shareDialog.registerCallback(callbackManager!!, object : FacebookCallback<Sharer.Result> {
                // A cancel reports failure to AdContext.callback and is tracked with a code and a
                // message rather than as a count.
                override fun onCancel() {
                    Logger.log(Logger.tag, StringCipher.decrypt("", ""))
                    AdContext.callback?.onShareCallBack(false, null)

                    ThinkingTracker.trackCodeAndMessage(computeShareMethodId(), StringCipher.decrypt("", ""))
                }

                // An error retries as a system share, which overwrites shareMethod and tracks
                // again with id 4.
                override fun onError(error: FacebookException) {
                    Logger.log(StringCipher.decrypt("", "") + error.message)
                    share(activity, quote, link, ShareMethod.Type_System)
                }

                override fun onSuccess(result: Sharer.Result) {
                    Logger.log(StringCipher.decrypt("", ""))
                    // 成功后的回调接口
                    AdContext.callback?.onShareCallBack(true, null)
                    ThinkingTracker.trackCountEvent(getShareMethodId())
                }
            })

            shareDialog.show(linkContent)
        } catch (e: Exception) {
            e.printStackTrace()
            share(activity, quote, link, ShareMethod.Type_System)
        }
    }

    /**
     * 接收回调
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding first lets the Facebook dialog deliver its result, and requests other than
        // 999999 stop here.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        // The result code is only logged. Every return from request 999999 is reported as success
        // and counted under the current shareMethod.
        if (requestCode == 999999) {
            Logger.log(StringCipher.decrypt("", "") + resultCode)
            // 成功后的回调接口
            AdContext.callback?.onShareCallBack(true, null)

            //打点相关逻辑
            ThinkingTracker.trackCountEvent(computeShareMethodId())
        }
    }
}
