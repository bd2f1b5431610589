// Stand-in for the mobile ads SDK's banner view. No ad is served: the view shows nothing, and a
// load reports loaded at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is shown, so the banner takes no height.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest adRequest) {
        // Throws NullPointerException when no listener was set; the SDK's AdView works without
        // one.
        adListener.onAdLoaded();
    }
}
