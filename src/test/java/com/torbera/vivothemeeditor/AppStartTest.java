/*
 * Robolectric tests of how MainActivity starts. Each test prepares the device through
 * AppTestSupport, changes permissions where needed, starts the activity and then drives permission
 * results, dialog buttons or back presses by hand. Process kills are read back from ShadowProcess,
 * and exits are caught by a temporary SecurityManager, so neither one ends the test run.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;

/**
 * The start: the storage permission request and its rationale, and leaving with back. The start
 * with permission is StartAppTest's; without expansion files, DownloaderTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The result arrays passed below follow this order, with one result for each permission.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void withoutPermissionAsksForItThenLoadsOnceGranted() throws Exception {
        AppTestSupport.prepareDevice(true);
        // Must come after prepareDevice, which grants both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);

        MainActivity activity = AppTestSupport.start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(STORAGE)));
        // No fragment view has been created while the request is still pending.
        assertTrue(AppTestSupport.screens.isEmpty());

        // refused: the process is ended
        ShadowProcess.clearKilledProcesses();
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The same request, now granted, passes through the loading screen on its way home, so the
        // first recorded screen must be the loading one.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
        assertTrue(AppTestSupport.screens.get(0).endsWith("(LoadingFragment)"));
    }

    @Test
    public void rationaleDialogAsksAgainOnOkAndExitsOnCancel() throws Exception {
        AppTestSupport.prepareDevice(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // With a rationale due, the app shows its explanation dialog before it requests anything.
        for (String permission : STORAGE)
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);

        MainActivity activity = AppTestSupport.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissions_details), shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // OK sends the request that the dialog had held back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(STORAGE)));

        // Cancel calls System.exit(0): stop it from ending the test run and see that it was asked for
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exit is refused and the finally block can put
        // the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status goes into the message so that the catch can check the app exited
                // with 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppTestSupport.idle();
            // fail throws an AssertionError, which the catch below does not take, so a Cancel that
            // never exits fails the test.
            fail("Cancel did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void backOnceShowsToastTwiceWithinTwoSecondsExits() throws Exception {
        AppTestSupport.prepareDevice(true);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
        // Earlier kills are cleared so that wasKilled reports only what the back presses do.
        ShadowProcess.clearKilledProcesses();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The second press comes well within two seconds of the first, so the activity finishes
        // and the process is killed.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
