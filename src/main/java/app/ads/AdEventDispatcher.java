/*
 * Turns ad lifecycle reports for one placement into analytics events and host callbacks. Each
 * report method forwards to AdRetryScheduler.trackEvent with the stored placement id and an
 * AdEventType. The close, show-error and show paths then compare the ad type against decrypted
 * constants to pick a method on the callback from AdContext, passing the code AdTypeCodes derives
 * from the placement id. Most of those branches end with AdContext.showLoadingDialog, and the
 * placement id fixed at construction is the only state.
 */
package app.ads;

import app.analytics.AdEventType;
import app.ads.listener.AdCallback;
import app.ads.listener.AdLoaderBase;
import StringLookup.StringDecryptor;
import ads.AdContext;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

/**
 * 广告事件分发器
 *
 */
public final class AdEventDispatcher implements AdCallback {
    /**
     * Passed as the placement of every tracked event, and also as the first argument for load,
     * error and request reports, which carry no ad id.
     */
    public final String placementId;

    public AdEventDispatcher(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public void reportAdLoaded(AdLoaderBase loaderOrNull, Float loadDurationSecondsOrNull) {
        // The loader argument is not used; only the optional duration is passed on.
        AdRetryScheduler.trackEvent(placementId, placementId, AdEventType.LOADED,
                loadDurationSecondsOrNull);
    }

    @Override
    public void reportAdError(Integer errorCodeOrNull, String errorMessageOrNull,
                               Float loadDurationSecondsOrNull) {
        // One failure is tracked twice, as LOAD_ERROR and then as ERROR, with the same duration,
        // code and message.
        AdRetryScheduler.trackEvent(placementId, placementId, AdEventType.LOAD_ERROR,
                loadDurationSecondsOrNull, errorCodeOrNull, errorMessageOrNull);
        AdRetryScheduler.trackEvent(placementId, placementId, AdEventType.ERROR,
                loadDurationSecondsOrNull, errorCodeOrNull, errorMessageOrNull);
    }

    @Override
    public void reportAdExpose(String adId) {
        // Expose and click pass the ad id, not the placement id, as the first argument.
        AdRetryScheduler.trackEvent(adId, placementId, AdEventType.EXPOSE);
    }

    @Override
    public void reportAdClick(String adId) {
        AdRetryScheduler.trackEvent(adId, placementId, AdEventType.CLICK);
    }

    @Override
    public void reportAdRequest() {
        AdRetryScheduler.trackEvent(placementId, placementId, AdEventType.REQUEST);
    }

    @Override
    public void reportAdClose(boolean isRewardVerify, String adType) {
        // Tracked before the null check, so the close is recorded even when adType is null and no
        // callback runs.
        AdRetryScheduler.trackEvent(adType, placementId, AdEventType.CLOSE);

        if (adType == null) return;
        // A type matching none of the constants gets only the tracked event; a missing callback is
        // skipped but the loading dialog is still shown.
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            if (callback != null) callback.onInterstitialClose(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            if (callback != null) {
                int code = AdTypeCodes.INSTANCE.codeOf(placementId);
                // isRewardVerify picks exactly one of the finish or close callbacks for a reward
                // close.
                if (isRewardVerify) {
                    callback.onRewardVideoFinish(code);
                } else {
                    callback.onRewardVideoClose(code);
                }
            }
            AdContext.showLoadingDialog();
        }
    }

    @Override
    public void reportAdShowError(Integer errorCodeOrNull, String errorMessageOrNull, String adType) {
        // Show errors are recorded with a duration of 0f, since no timing is passed in.
        AdRetryScheduler.trackEvent(adType, placementId, AdEventType.SHOW_ERROR,
                0f, errorCodeOrNull, errorMessageOrNull);

        if (adType == null) return;
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            if (callback != null) callback.onInterstitialShowFail(errorMessageOrNull,
                    AdTypeCodes.INSTANCE.codeOf(placementId));
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            // This branch only shows the dialog and notifies no callback.
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            if (callback != null) callback.onRewardVideoShowFail(errorMessageOrNull,
                    AdTypeCodes.INSTANCE.codeOf(placementId));
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            // The banner branch passes only the message and does not show the loading dialog.
            if (callback != null) callback.onBannerShowFail(errorMessageOrNull);
        }
    }

    @Override
    public void dispatchAdEvent(String adType) {
        // Nothing is tracked for a null or unmatched type here, unlike the close and error paths.
        if (adType == null) return;
        if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            // The host is notified before the SHOW event is tracked.
            if (callback != null) callback.onInterstitialShow(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdRetryScheduler.trackEvent(adType, placementId, AdEventType.SHOW);
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            AdRetryScheduler.trackEvent(adType, placementId, AdEventType.SHOW);
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            if (callback != null) callback.onRewardVideoShow(AdTypeCodes.INSTANCE.codeOf(placementId));
            AdRetryScheduler.trackEvent(adType, placementId, AdEventType.SHOW);
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            AdRetryScheduler.trackEvent(adType, placementId, AdEventType.SHOW);
            AdContext.showLoadingDialog();
        } else if (adType.equals(StringDecryptor.decrypt("", ""))) {
            WCommercialSDKCallBack callback = AdContext.getCallback();
            // This last branch fires onBannerShow without tracking a SHOW event.
            if (callback != null) callback.onBannerShow();
            AdContext.showLoadingDialog();
        }
    }
}
