/*
 * Lists the three product scopes a purchase query can report: INAPP, SUBS or COMBINED.
 */
package com.example.ad_lib.sdk.enums

/**
 * Which Play products a purchase query covered.
 */
enum class ProductType {
    INAPP,
    SUBS,
    COMBINED
}
