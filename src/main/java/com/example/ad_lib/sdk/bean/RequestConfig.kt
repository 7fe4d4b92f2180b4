/*
 * Wraps the app name that SDKConfig carries as its request configuration.
 */
package com.example.ad_lib.sdk.bean

data class RequestConfig(
    var app_name : String
)
