/*
 * Wraps one product of a Play Purchase with its sale type and its ProductInfo, which may be null.
 * The JSON, acknowledgement and quantity getters read straight through to the Purchase.
 */
package com.example.ad_lib.sdk.models

import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.enums.SkuProductType

/**
 * One product of a Play purchase, with its product details when they were fetched.
 */
data class PurchaseInfo(
    val skuProductType: SkuProductType,
    val product: String,
    val purchase: Purchase,
    val productInfo: ProductInfo?
) {
    val originalJson: String
        get() = purchase.originalJson

    val isAcknowledged: Boolean
        get() = purchase.isAcknowledged

    val quantity: Int
        get() = purchase.quantity
}
