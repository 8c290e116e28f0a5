/*
 * Stand-in for the ad SDK's interstitial load callback (the SDK is not served here).
 */
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }
}
