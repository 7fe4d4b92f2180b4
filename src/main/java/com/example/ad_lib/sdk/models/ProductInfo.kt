/*
 * Pairs a configured product's sale type with the ProductDetails Play returned. The product id and
 * offer getters read the details object on every call, so they always show what that object holds
 * now.
 */
package com.example.ad_lib.sdk.models

import com.android.billingclient.api.ProductDetails
import com.example.ad_lib.sdk.enums.SkuProductType

/**
 * A configured product with the details (offers, prices) Play returned for it.
 */
data class ProductInfo(
    val skuProductType: SkuProductType,
    val productDetails: ProductDetails
) {
    val product: String
        get() = productDetails.productId

    val oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails?
        get() = productDetails.oneTimePurchaseOfferDetails

    val subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>?
        get() = productDetails.subscriptionOfferDetails
}
