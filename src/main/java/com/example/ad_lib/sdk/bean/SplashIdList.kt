package com.example.ad_lib.sdk.bean

/** Config list of string pairs as Gson reads it: each item is [value, id/package name]. */
class SplashIdList : ArrayList<List<String>>()
