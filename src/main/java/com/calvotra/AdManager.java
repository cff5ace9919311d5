/*
 * Keeps one interstitial ad in a static field shared across the process, loads a banner into an
 * activity's adView, and requests or shows the interstitial. initAds must run first, because
 * showInterstitial, loadNextAd and requestInterstitial dereference that field and it is null until
 * then. showInterstitial hands control back through the Dismissible, either at once or from the
 * listener it attaches.
 */
package com.calvotra;

import android.app.Activity;
import android.content.Context;

import com.calvotra.audio.voicechanger.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public abstract class AdManager {

    /**
     * Null until initAds assigns it.
     */
    private static InterstitialAd interstitialAd;

    static void loadBannerAd(Activity activity) {
        AdView adView = activity.findViewById(R.id.adView);
        adView.loadAd(buildAdRequest());
    }

    static void loadNextAd() {
        requestInterstitial();
    }

    public static void initAds(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        requestInterstitial();
    }

    public static void showInterstitial(final Dismissible dismissible) {
        if (interstitialAd.b()) {
            interstitialAd.d();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void a() {
                    loadNextAd();
                    if (dismissible != null)
                        dismissible.dismiss();
                    super.a();
                }
            });
        } else {
            requestInterstitial();
            if (dismissible != null)
                dismissible.dismiss();
        }
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.c("android_studio:ad_template");
        return adRequestBuilder.a();
    }

    private static void requestInterstitial() {
        // A load is sent only when both c() and b() return false, so repeated calls issue no extra
        // request while either of them holds.
        if (!interstitialAd.c() && !interstitialAd.b()) {
            AdRequest adRequest = buildAdRequest();
            interstitialAd.loadAd(adRequest);
        }
    }
}
