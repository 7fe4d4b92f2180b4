/*
 * All three checks compare the context's package name with the given one exactly, case included;
 * isCute and isYou only delegate to isFool.
 */
package com.example.ad_lib.sdk

import android.content.Context

/**
 * Allow-list check: is this configured package name this app's own package?
 */
object FoolTools {

    @JvmStatic
    fun isFool(context: Context, packageName: String): Boolean = context.packageName == packageName

    @JvmStatic
    fun isCute(context: Context, packageName: String): Boolean = isFool(context, packageName)

    @JvmStatic
    fun isYou(context: Context, packageName: String): Boolean = isFool(context, packageName)
}
