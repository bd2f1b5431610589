// Stand-in for the mobile ads SDK's ad sizes.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * The banner size.
     */
    public static final AdSize BANNER = new AdSize();

    /**
     * Holds no width or height, unlike the SDK's sizes, where BANNER is 320 by 50 dp.
     */
    private AdSize() {
    }
}
