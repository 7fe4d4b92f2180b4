/*
 * Sets how a product is sold; ProductInfo and PurchaseInfo both carry it.
 */
package com.example.ad_lib.sdk.enums

/**
 * How a configured product is sold: consumed after purchase, owned once, or subscribed.
 */
enum class SkuProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
