/*
 * Mutable pair of a Float floor price and a native ID, compared by reference.
 */
package com.example.ad_lib.sdk.bean

class NativeIdBean(var floorPrice: Float, var nativeId: String)
