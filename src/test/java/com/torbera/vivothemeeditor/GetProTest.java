/*
 * Drives the Get Pro dialog from the home screen. It checks the state the dialog leaves in the
 * button, the banner ad and appSettings.verified. press opens the dialog and clicks one of its
 * buttons: the positive button tries a purchase and the neutral one restores. The owned product
 * ids are set just before the restore that should succeed. They are cleared after every test, so
 * no test starts out owning the product.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Get Pro: buying is refused by the unpaid billing service, Restore finds what is owned, and with
 * Pro the ads are off and a chosen theme opens without an interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class GetProTest {

    @After
    public void ownNothing() {
        com.a.a.a.a.c.setOwnedProductIdsForTest();
    }

    private static void press(MainActivity activity, int button) {
        // The dialog is fetched after the click as the latest alert, so each call gets the one it
        // just opened.
        activity.findViewById(R.id.btn_get_pro).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void buyingIsRefusedAndRestoreDisablesAdsOnlyWhenOwned() throws Exception {
        MainActivity activity = AppTestSupport.startAtHome();
        View getPro = activity.findViewById(R.id.btn_get_pro);
        assertEquals(View.VISIBLE, getPro.getVisibility());

        press(activity, AlertDialog.BUTTON_POSITIVE);
        // The purchase fails with this billing error toast, and Pro stays off.
        assertEquals("onBillingError: Requested product is not available for purchase", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, getPro.getVisibility());
        assertFalse(MainActivity.appSettings.verified);

        // A restore with nothing owned changes nothing.
        press(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, getPro.getVisibility());
        assertFalse(MainActivity.appSettings.verified);

        com.a.a.a.a.c.setOwnedProductIdsForTest("com.torbera.vivothemeeditor.getpro");
        // Once the Pro product id is owned, a restore hides the Get Pro button and the banner and
        // sets verified.
        press(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.GONE, getPro.getVisibility());
        assertEquals(View.GONE, activity.bannerAdView.getVisibility());
        assertTrue(MainActivity.appSettings.verified);

        // with Pro the loaded interstitial is not shown: the editor opens straight away
        HomeScreenTest.choose(activity, "Forest Green");
        AppTestSupport.waitFor(activity, EditFragment.class);
        // The interstitial is still loaded, so opening the editor did not use it up.
        assertTrue(activity.interstitialAd.isLoaded());
    }
}
