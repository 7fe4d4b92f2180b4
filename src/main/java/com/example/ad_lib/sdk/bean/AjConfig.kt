package com.example.ad_lib.sdk.bean

/**
 * Attribution settings: the app token and the five parts of the app secret.
 */
data class AjConfig(
    var token: String,
    var key: MutableList<Any>
)
