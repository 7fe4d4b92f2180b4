/*
 * Pairs a Double weight with a package name; data class equality compares both.
 */
package com.example.ad_lib.sdk.bean

data class PromotionBean(var weight: Double,var packName:String)
