// Stand-in for the in-app billing library's billing processor. It answers unpaid: nothing is
// owned and every purchase ends in an error. Only a test may mark products owned.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c {

    /**
     * Billing events.
     */
    public interface b {
        /**
         * A product was purchased.
         */
        void a(String productId, h details);

        /**
         * 4: the product is not available for purchase, 7: it is already owned.
         */
        void a(int errorCode, Throwable error);

        /**
         * Billing is initialised.
         */
        void b();

        /**
         * Purchase history is restored.
         */
        void a();
    }

    private static final List<String> ownedProductIds = new ArrayList<>();

    private final b handler;

    /**
     * TEST ONLY: the products e() reports owned from now on (none when called without ids).
     * Nothing in the app calls it.
     */
    public static void setOwnedProductIdsForTest(String... productIds) {
        ownedProductIds.clear();
        ownedProductIds.addAll(Arrays.asList(productIds));
    }

    /**
     * This stand-in is the billing service, so it is always there.
     */
    public static boolean a(Context context) {
        return true;
    }

    public c(Context context, String licenseKey, String merchantId, b handler) {
        this.handler = handler;
    }

    /**
     * Initialises billing.
     */
    public void c() {
        handler.b();
    }

    /**
     * The owned product ids.
     */
    public List<String> e() {
        return new ArrayList<>(ownedProductIds);
    }

    /**
     * Purchases a product: it is never sold here, so the handler gets error 4 (7 when a test has
     * marked it owned).
     */
    public void a(Activity activity, String productId) {
        handler.a(ownedProductIds.contains(productId) ? 7 : 4, null);
    }

    /**
     * No purchase screen is ever started, so no activity result is this processor's own.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
