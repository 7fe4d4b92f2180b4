package com.example.ad_lib.sdk.bean

/**
 * An ad platform and the app key it starts with.
 */
data class BusinessBean(var name: String, var appKey: String)
