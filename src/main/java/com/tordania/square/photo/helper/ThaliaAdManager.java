package com.tordania.square.photo.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * the banners and interstitials of every screen
 */
public class ThaliaAdManager {
    private static ThaliaAdManager instance;
    private InterstitialAd interstitial;

    public interface OnInterstitialClosed {
        void interstitialClosed(int which);
    }

    public interface BannerListenerInterface {
        void bannerLoaded(boolean got);
    }

    public static synchronized ThaliaAdManager getInstance() {
        if (instance == null) {
            instance = new ThaliaAdManager();
        }
        return instance;
    }

    /**
     * starts loading a banner, and an interstitial when none is loaded, and returns the banner; the
     * listener hears of the banner's load later, on the main thread
     */
    public AdView createBanner(Activity activity, final BannerListenerInterface listener) {
        loadInterstitial(activity);
        AdView banner = new AdView(activity);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.bannerLoaded(true);
            }
        });
        banner.loadAd();
        return banner;
    }

    private void loadInterstitial(Context context) {
        if (interstitial != null) {
            return;
        }
        InterstitialAd.load(context, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
            }
        });
    }

    /**
     * shows the loaded interstitial over the listener's screen and calls interstitialClosed(placement) when it closes
     * @return false when none has loaded, and nothing is shown
     */
    public boolean showInterstitial(final int placement, final OnInterstitialClosed listener) {
        if (interstitial == null || !(listener instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) listener;
        InterstitialAd ad = interstitial;
        interstitial = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadInterstitial(activity);
                listener.interstitialClosed(placement);
            }
        });
        ad.show(activity);
        return true;
    }
}
