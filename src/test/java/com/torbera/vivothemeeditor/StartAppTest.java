/*
 * Prepares a device and copies in .itz files, either the sample themes or those of the folder
 * named by the themes system property, then starts the app and waits for the theme list. Each
 * listed theme and whether a kill was recorded are printed only when the property is set. The
 * count, first-screen and kill assertions run only for the sample folder.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * Starts the app as a user would, and is the README's start command: with -Dthemes=FOLDER the
 * .itz files of that folder are put in the input folder and each screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startReachesLoadingThenListsEveryTheme() throws Exception {
        String folder = System.getProperty("themes");
        File themes = folder == null ? AppTestSupport.SAMPLE_THEMES : new File(folder);
        AppTestSupport.prepareDevice(true);
        AppTestSupport.copyThemes(themes);

        MainActivity activity = AppTestSupport.start();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);

        ListView list = (ListView) activity.findViewById(R.id.themesList);
        for (ThemeEntry theme : ThemeBuilder.themesPreview)
            print("Theme listed: " + theme.getName() + " (" + theme.getDirectory().getName() + ")");
        print("Signature checks asked to end the process (recorded by Robolectric, not carried out): "
                + ShadowProcess.wasKilled(Process.myPid()));

        // A folder given by the user may hold archives that are not themes: it is only shown.
        if (folder != null)
            return;
        // Matches names case-insensitively, so Ocean.ITZ also counts; the list must have one row
        // per archive.
        int archives = themes.listFiles((dir, name) -> name.toLowerCase().endsWith(".itz")).length;
        assertEquals(archives, list.getAdapter().getCount());
        // AppTestSupport.screens records the screens reached in order; the first must be the
        // loading screen.
        assertTrue(AppTestSupport.screens.get(0).endsWith("(LoadingFragment)"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void print(String line) {
        if (System.getProperty("themes") != null)
            System.out.println(line);
    }
}
