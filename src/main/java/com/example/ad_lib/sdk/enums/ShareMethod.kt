/*
 * Lists the share targets a caller can pick, one constant per destination.
 */
package com.example.ad_lib.sdk.enums

enum class ShareMethod {
    Type_Messenger,
    Type_WhatsApp,
    Type_FaceBook,
    Type_Twitter,
    Type_System
}
