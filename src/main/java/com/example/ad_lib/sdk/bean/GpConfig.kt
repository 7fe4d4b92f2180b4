package com.example.ad_lib.sdk.bean

/**
 * 谷歌支付需要的配置 商品ID
 */

data class GpConfig(
    var isNeedPurchase:Boolean,
    var license_key:String?,
    var consumableIds : MutableList<ProduceBean>?,
    var nonConsumableIds : MutableList<ProduceBean>?,
    var subscribeIds : MutableList<ProduceBean>?,
    var adjust_event_key : String?,
)
