/*
 * Robolectric tests of the downloader screen, which shows when the expansion files are absent. The
 * real service is built and bound before the app starts. The tests then call DownloaderFragment's
 * state and progress callbacks directly with fixed state numbers. They check the status text
 * against Helpers.a, the button labels, and which screen follows.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.torbera.vivothemeeditor.Expansion.MyDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without expansion files the app starts their download and shows the downloader screen, which
 * drives the download service (whose licence server refuses, state 15).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private MainActivity startWithoutExpansionFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered for bindService before the start, so the fragment's binding reaches this
        // instance.
        MyDownloaderService service = Robolectric.buildService(MyDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyDownloaderService.class), service.onBind(null));
        // false leaves the OBB folder empty, which is what sends the app to DownloaderFragment.
        AppTestSupport.prepareDevice(false);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.waitFor(activity, DownloaderFragment.class);
        // The app must also have started the service, not only bound to it.
        assertEquals(MyDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return activity;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void downloadEndsUnlicensedAndButtonsActOnTheService() throws Exception {
        MainActivity activity = startWithoutExpansionFiles();
        DownloaderFragment fragment = (DownloaderFragment) AppTestSupport.current(activity);
        Button pause = (Button) activity.findViewById(R.id.pauseButton);
        assertEquals(activity.getString(R.string.downloading_res), AppTestSupport.title(activity));
        // Status texts are compared with what Helpers.a returns for a state number rather than
        // with fixed strings.
        assertEquals(Helpers.a(15), status(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        // Before the test reports any state, the button reads Resume.
        assertEquals("Resume", pause.getText().toString());

        // while downloading, Pause asks the service to pause, and Resume to go on
        fragment.onDownloadStateChanged(4);
        assertEquals("Pause", pause.getText().toString());
        // Each click goes through the bound service, and its reply reaches the screen only after
        // an idle.
        pause.performClick();
        AppTestSupport.idle();
        assertEquals(Helpers.a(7), status(activity));
        assertEquals("Resume", pause.getText().toString());
        pause.performClick();
        AppTestSupport.idle();
        // Resuming brings the service back to the same state 15 that the start ended in.
        assertEquals(Helpers.a(15), status(activity));

        // waiting for Wi-Fi: the cellular prompt resumes the download, the other button opens settings
        fragment.onDownloadStateChanged(8);
        View cellular = activity.findViewById(R.id.approveCellular);
        assertEquals(View.VISIBLE, cellular.getVisibility());
        // The prompt hides as soon as it is clicked, while the status needs an idle before it
        // updates.
        activity.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, cellular.getVisibility());
        AppTestSupport.idle();
        assertEquals(Helpers.a(15), status(activity));

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        // The settings button starts the Wi-Fi settings activity instead of acting on the service.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void progressIsShownAndACompletedDownloadGoesHome() throws Exception {
        MainActivity activity = startWithoutExpansionFiles();
        DownloaderFragment fragment = (DownloaderFragment) AppTestSupport.current(activity);

        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.a = 2048 * 1024;
        progress.b = 512 * 1024;
        // The two values set above are 2048 KiB and 512 KiB, a ratio of four to one, and the
        // percentage field must read 25%. The fraction text must be what Helpers.a makes of the
        // same two values.
        fragment.onDownloadProgress(progress);
        assertEquals("25%", ((TextView) activity.findViewById(R.id.progressAsPercentage)).getText().toString());
        assertEquals(Helpers.a(progress.b, progress.a), ((TextView) activity.findViewById(R.id.progressAsFraction)).getText().toString());

        // completed while the files are still missing: the downloader screen starts again
        fragment.onDownloadStateChanged(5);
        AppTestSupport.idle();
        // A new DownloaderFragment shows rather than the old one, so the screen was built again.
        assertTrue(AppTestSupport.current(activity) instanceof DownloaderFragment);
        assertTrue(AppTestSupport.current(activity) != fragment);

        // completed with the files in place: home
        AppTestSupport.prepareDevice(true);
        ((DownloaderFragment) AppTestSupport.current(activity)).onDownloadStateChanged(5);
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
    }
}
