/*
 * Stand-in for the ad SDK's callback of a full-screen ad (the SDK is not served here).
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
