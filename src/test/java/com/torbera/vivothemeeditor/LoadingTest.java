/*
 * Tests ThemeLoader through the running app. The first test starts at home, then changes the input
 * folder: one archive is removed, one is added and one extracted folder is marked. It runs
 * loadThemePreviews again with a handler that records messages instead of delivering them, then
 * checks the folders, the listed titles and the progress text. The second test starts without
 * expansion files and polls for the error dialog shown by the loading screen.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The loading screen: ThemeLoader extracts the input folder's archives into themesDir and keeps
 * the extracted folders in step with them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    /**
     * Reads the static ThemeBuilder.themesPreview, so it returns the list left by the last load.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (ThemeEntry theme : ThemeBuilder.themesPreview)
            titles.add(theme.getName());
        return titles;
    }

    private static void write(File file, String text) throws IOException {
        // mkdirs creates any missing parent folders, so the write works even where nothing was
        // extracted.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void extractsEachArchiveAndKeepsFoldersInStepWithArchives() throws Exception {
        MainActivity activity = AppTestSupport.startAtHome();
        File themesDir = MainActivity.appSettings.themesDir;
        for (String name : new String[]{"Ocean.itz", "Forest.itz"})
            assertTrue(new File(themesDir, name + "/description.xml").isFile());

        // Forest.itz is removed and Lake.itz added; Ocean.itz's folder is marked to see it is not extracted again
        File input = Environment.getExternalStorageDirectory();
        assertTrue(new File(input, "Forest.itz").delete());
        AppTestSupport.copy(new File(AppTestSupport.SAMPLE_THEMES, "Ocean.itz"), new File(input, "Lake.itz"));
        // Ocean.itz's folder now carries the title Kept. If the loader extracted Ocean.itz again,
        // the archive's own description would replace this file and Kept could not be listed.
        write(new File(themesDir, "Ocean.itz/description.xml"), "<theme><title>Kept</title></theme>");

        final List<String> progress = new ArrayList<>();
        // sendMessage, sendEmptyMessage and post all go through sendMessageAtTime, so overriding
        // it catches them. Returning true without queueing means the app never handles these
        // messages.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                progress.add(message.what + " " + message.obj);
                return true;
            }
        };
        ThemeLoader.loadThemePreviews(activity, handler);

        assertFalse(new File(themesDir, "Forest.itz").exists());
        assertTrue(new File(themesDir, "Lake.itz/preview/preview_main_0.jpg").isFile());
        List<String> titles = titles();
        // Two titles: Kept from Ocean's untouched folder, and Ocean Blue from Lake.itz, which is a
        // copy of Ocean.itz. Forest's folder went with its archive.
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Kept"));
        assertTrue(titles.contains("Ocean Blue"));
        // Exactly one progress message, with what 0 and text ending in 0/1): Lake.itz was the only
        // archive that needed extracting.
        assertEquals("[0 " + activity.getString(R.string.load_reading_theme) + "0/1)]", progress.toString());
        // the entries name their archive in the input folder
        for (ThemeEntry theme : ThemeBuilder.themesPreview)
            assertTrue(theme.getDirectory().isFile());
    }

    @Test
    public void withoutExpansionFilesLoadingShowsCantGetResources() throws Exception {
        AppTestSupport.prepareDevice(false);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.waitFor(activity, DownloaderFragment.class);

        activity.showFragment(new LoadingFragment(), false);
        // Polls for up to 30 seconds of wall-clock time, calling AppTestSupport.idle on each pass,
        // because the dialog appears only after the loading work has run.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                assertTrue(shadowOf(dialog).getMessage().toString().contains("Can't get resources."));
                return;
            }
        }
        fail("no error dialog");
    }
}
