/*
 * Checks that every signature check asks for the end of the process when the certificate is not
 * the expected one, and what the ad checks answer once Pro is verified. The first test reaches
 * each check in turn: starting at home, choosing a theme, exporting, then three direct calls.
 * After each step it calls killed(), which reads and then clears Robolectric's record, so each
 * assertion sees only the step just run.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The signature checks: on a certificate that is not the expected one each asks to end the
 * process (recorded by Robolectric, not carried out); and what the ad checks answer for Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

    /** Whether the end of the process was asked for since the last call. */
    private static boolean killed() {
        boolean killed = ShadowProcess.wasKilled(Process.myPid());
        // Without this clearing, the kill recorded during startAtHome would still be there, and
        // every later assertion would pass whether or not its own check ran.
        ShadowProcess.clearKilledProcesses();
        return killed;
    }

    @Test
    public void eachCheckAsksToEndTheProcess() throws Exception {
        // MainActivity, LoadingFragment and ThemeLoader on the way home
        MainActivity activity = AppTestSupport.startAtHome();
        assertTrue(killed());

        HomeScreenTest.choose(activity, "Ocean Blue");
        AppTestSupport.waitFor(activity, EditFragment.class);
        assertTrue("EditFragment", killed());

        AppTestSupport.export(activity);
        assertTrue("ThemeBuilder", killed());

        AppIntegrity.verifySignature(activity);
        assertTrue("AppIntegrity", killed());

        ThemeLoader.loadThemePreviews(activity, new Handler(Looper.getMainLooper()));
        assertTrue("ThemeLoader", killed());

        activity.checkLicenseAndExpansion();
        assertTrue("MainActivity", killed());
    }

    @Test
    public void withProTheAdChecksPassWithoutLookingAnythingUp() {
        // AppStorage.verified is static, so it is set back to false at the end so other tests are
        // not affected; a failing assertion skips that reset.
        AppStorage.verified = true;
        assertTrue(AppIntegrity.isOnline());
        assertFalse(AppIntegrity.isAdBlocked());
        AppStorage.verified = false;
    }
}
