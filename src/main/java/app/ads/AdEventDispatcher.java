package app.ads;

import app.analytics.AdEventType;
import app.ads.listener.AdCallback;
import app.ads.listener.AdLoader2;
import app.strings.StringDecryptor;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

/**
 * 广告事件分发器
 *
 */
public final class AdEventDispatcher implements AdCallback {
    public final String placementId;

    public AdEventDispatcher(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public void reportAdLoaded(AdLoader2 loaderOrNull, Float loadDurationSecondsOrNull) {
        AdDisplayRecord.record(placementId, placementId, AdEventType.LOADED,
                loadDurationSecondsOrNull, null, null, 48);
    }

    @Override
    public void reportAdError(Integer errorCodeOrNull, String errorMessageOrNull,
                               Float loadDurationSecondsOrNull) {
        AdDisplayRecord.record(placementId, placementId, AdEventType.LOAD_ERROR,
                loadDurationSecondsOrNull, errorCodeOrNull, errorMessageOrNull);
        AdDisplayRecord.record(placementId, placementId, AdEventType.ERROR,
                loadDurationSecondsOrNull, errorCodeOrNull, errorMessageOrNull);
    }

    @Override
    public void reportAdExpose(String adId) {
        AdDisplayRecord.record(adId, placementId, AdEventType.EXPOSE, null, null, null, 56);
    }

    @Override
    public void reportAdClick(String adId) {
        AdDisplayRecord.record(adId, placementId, AdEventType.CLICK, null, null, null, 56);
    }

    @Override
    public void reportAdRequest() {
        AdDisplayRecord.record(placementId, placementId, AdEventType.REQUEST, null, null, null, 56);
    }

    @Override
    public void reportAdClose(boolean isRewardVerify, String adType) {
        AdDisplayRecord.record(adType, placementId, AdEventType.CLOSE, null, null, null, 56);

        if (adType == null) return;
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onInterstitialClose(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) {
                int code = AdTypeCodes.INSTANCE.codeOf(placementId);
                if (isRewardVerify) {
                    callback.onRewardVideoFinish(code);
                } else {
                    callback.onRewardVideoClose(code);
                }
            }
            AdManager.notifyAdDone();
        }
    }

    @Override
    public void reportAdShowError(Integer errorCodeOrNull, String errorMessageOrNull, String adType) {
        AdDisplayRecord.record(adType, placementId, AdEventType.SHOW_ERROR,
                null, errorCodeOrNull, errorMessageOrNull, 8);

        if (adType == null) return;
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onInterstitialShowFail(errorMessageOrNull,
                    AdTypeCodes.INSTANCE.codeOf(placementId));
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onRewardVideoShowFail(errorMessageOrNull,
                    AdTypeCodes.INSTANCE.codeOf(placementId));
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onBannerShowFail(errorMessageOrNull);
        }
    }

    @Override
    public void dispatchAdEvent(String adType) {
        if (adType == null) return;
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onInterstitialShow(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdDisplayRecord.record(adType, placementId, AdEventType.SHOW, null, null, null, 56);
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            AdDisplayRecord.record(adType, placementId, AdEventType.SHOW, null, null, null, 56);
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onRewardVideoShow(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdDisplayRecord.record(adType, placementId, AdEventType.SHOW, null, null, null, 56);
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            AdDisplayRecord.record(adType, placementId, AdEventType.SHOW, null, null, null, 56);
            AdManager.notifyAdDone();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdManager.sdkCallback;
            if (callback != null) callback.onBannerShow();
            AdManager.notifyAdDone();
        }
    }
}
