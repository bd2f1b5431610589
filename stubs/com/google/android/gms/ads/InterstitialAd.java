// Stand-in for the mobile ads SDK's full-screen ad. No ad is served: a load reports loaded at
// once, and a loaded ad closes as soon as it is shown, so its close handler runs.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        // Throws NullPointerException when no listener was set; the SDK's InterstitialAd works
        // without one and reports the load later.
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the ad when it is loaded; each load shows once.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            adListener.onAdClosed();
        }
    }
}
