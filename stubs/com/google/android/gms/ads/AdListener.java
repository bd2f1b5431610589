// Stand-in for the mobile ads SDK's ad events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * The ad is loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * The ad is closed.
     */
    public void onAdClosed() {
    }
}
