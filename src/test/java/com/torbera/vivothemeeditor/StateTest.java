/*
 * Builds MainActivity with a controller, chooses Ocean Blue, and sets theme values and an icon
 * entry. It then pauses, saves to a Bundle, stops and destroys the activity, and builds a new one
 * from that Bundle. The static MainActivity.appSettings and themeData held before are compared
 * with those after: the objects must be new but their values equal, so the values travelled
 * through the saved state.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The app's state survives onSaveInstanceState and a new onCreate: the chosen theme, its
 * description, the settings made and the folders.
 */
@RunWith(RobolectricTestRunner.class)
public class StateTest {

    @Test
    public void chosenThemeAndSettingsSurviveRecreation() throws Exception {
        AppTestSupport.prepareDevice(true);
        AppTestSupport.copyThemes(AppTestSupport.SAMPLE_THEMES);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
        HomeScreenTest.choose(activity, "Ocean Blue");
        AppTestSupport.waitFor(activity, EditFragment.class);
        MainActivity.themeData.textSize = 80;
        MainActivity.themeData.wallpaperFile = new File(MainActivity.appSettings.wallpapersDir, "wallpaper.png");
        MainActivity.themeData.iconStyle.launcherFiles.add(new File(MainActivity.appSettings.dataDir, "launcher.png"));
        // an app given an icon file, with one of its activities given a pack's icon
        IconPackLoader.IconEntry app = new IconPackLoader.IconEntry("com.example.app").createFile(new File("/icons/app.png"));
        app.children.add(new IconPackLoader.ComponentIconEntry("com.example.app.Main", "main_icon", "com.example.pack"));
        // After recreation this entry must come back holding /icons/app.png, with its child still
        // naming main_icon.
        MainActivity.themeData.iconEntries.add(app);
        // Kept so the test can check afterwards that recreation replaced these objects instead of
        // reusing them.
        AppStorage before = MainActivity.appSettings;
        ThemeSettings settingsBefore = MainActivity.themeData;

        Bundle state = new Bundle();
        // Saving between pause and stop follows the order of a real recreation.
        controller.pause().saveInstanceState(state).stop().destroy();
        // Clearing the static list means the two entries asserted at the end must have been loaded
        // again by the new activity.
        ThemeBuilder.themesPreview = null;
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        AppTestSupport.waitFor(recreated, EditFragment.class);
        // the new layout gets the status bar colour, the banner and a working get-pro button again
        assertEquals(ContextCompat.getColor(recreated, R.color.colorAccent), recreated.getWindow().getStatusBarColor());
        assertNotNull(recreated.findViewById(R.id.adViewId));
        recreated.findViewById(R.id.btn_get_pro).performClick();
        assertEquals(recreated.getString(R.string.pro_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppStorage after = MainActivity.appSettings;
        // Because the object is new, the equal paths and flags that follow can only have come from
        // the saved state.
        assertNotSame(before, after);
        assertEquals(before.selectedFile, after.selectedFile);
        assertEquals("Ocean", after.selectedName);
        assertTrue(after.applied);
        assertEquals(before.inputDir, after.inputDir);
        assertEquals(before.selectedThemeDir, after.selectedThemeDir);
        assertEquals(before.baseDir, after.baseDir);
        assertEquals(before.tempDir, after.tempDir);
        assertEquals(before.wallpapersDir, after.wallpapersDir);
        assertEquals(before.themesDir, after.themesDir);
        assertEquals(before.dataDir, after.dataDir);
        assertEquals("Ocean Blue", MainActivity.themeDescription.getLabel());
        assertNotSame(settingsBefore, MainActivity.themeData);
        assertEquals(80, MainActivity.themeData.textSize);
        assertEquals(settingsBefore.wallpaperFile, MainActivity.themeData.wallpaperFile);
        assertEquals(settingsBefore.iconStyle.launcherFiles, MainActivity.themeData.iconStyle.launcherFiles);
        // The cast fails if the entry came back as another IconEntry type, so this also checks
        // that its kind was kept.
        IconPackLoader.FileIconEntry appAfter = (IconPackLoader.FileIconEntry) MainActivity.themeData.iconEntries.get(0);
        assertEquals(new File("/icons/app.png"), appAfter.file);
        assertEquals("main_icon", ((IconPackLoader.ComponentIconEntry) appAfter.children.get(0)).drawableName);
        assertEquals(2, ThemeBuilder.themesPreview.size());
        // Only the Ocean Blue entry may point at the saved selectedFile; the other theme must
        // point elsewhere.
        for (ThemeEntry theme : ThemeBuilder.themesPreview)
            assertEquals(theme.getName().equals("Ocean Blue"), theme.getDirectory().equals(before.selectedFile));
    }
}
