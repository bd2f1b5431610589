/*
 * Tests the home screen's theme list and the two ways of reaching the editor from it: choosing a
 * listed theme, or opening an archive through the theme picker. choose is shared with GetProTest;
 * it finds a list row by its title text and clicks it. The tests check what opening leaves in
 * MainActivity.appSettings and themeDescription: the chosen file, its name, the unpacked working
 * folder and the label.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The home screen: the themes listed by title, choosing one, and opening an archive picked from
 * anywhere, each going on to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Builds each row's view to read its title and clicks every row whose title matches. A
     * duplicated title is clicked more than once, and no match clicks nothing.
     */
    static void choose(MainActivity activity, String title) {
        ListView themes = (ListView) activity.findViewById(R.id.themesList);
        for (int i = 0; i < themes.getAdapter().getCount(); i++) {
            View item = themes.getAdapter().getView(i, null, themes);
            if (((TextView) item.findViewById(R.id.themeName)).getText().toString().equals(title))
                themes.performItemClick(item, i, i);
        }
    }

    /**
     * Collects the names of a folder's direct children, so two folders can be compared by contents
     * in any order; subfolders are not entered.
     */
    private static Set<String> names(File folder) {
        Set<String> names = new HashSet<>();
        for (File file : folder.listFiles())
            names.add(file.getName());
        return names;
    }

    @Test
    public void listsThemesByTitleAndChoosingOneOpensTheEditor() throws Exception {
        MainActivity activity = AppTestSupport.startAtHome();
        ListView themes = (ListView) activity.findViewById(R.id.themesList);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < themes.getAdapter().getCount(); i++)
            titles.add(((TextView) themes.getAdapter().getView(i, null, themes).findViewById(R.id.themeName)).getText().toString());
        // Titles come from the theme descriptions, not file names; for example, Ocean.itz is
        // listed as Ocean Blue.
        assertEquals(new HashSet<>(Arrays.asList("Ocean Blue", "Forest Green")), titles);

        // ads are on: the interstitial is shown, and its close handler opens the editor
        choose(activity, "Ocean Blue");
        AppTestSupport.waitFor(activity, EditFragment.class);
        assertFalse(activity.interstitialAd.isLoaded());
        AppStorage settings = MainActivity.appSettings;
        // selectedFile is the archive in external storage and selectedName is its name without
        // .itz. The working folder holds the same top-level entries as the unpacked copy in
        // themesDir.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Ocean.itz"), settings.selectedFile);
        assertEquals("Ocean", settings.selectedName);
        assertEquals(names(new File(settings.themesDir, "Ocean.itz")), names(settings.selectedThemeDir));
        assertEquals("Ocean Blue", MainActivity.themeDescription.getLabel());

        // back home, with the interstitial used up, a second theme opens the editor straight away
        activity.onBackPressed();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
        choose(activity, "Forest Green");
        AppTestSupport.waitFor(activity, EditFragment.class);
        assertEquals("Forest Green", MainActivity.themeDescription.getLabel());
    }

    @Test
    public void openPicksAnArchiveFromAnywhereAndOpensTheEditor() throws Exception {
        MainActivity activity = AppTestSupport.startAtHome();
        activity.findViewById(R.id.openThemeButton).performClick();
        // peek leaves the request queued, so receiveResult below can be matched against it.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FilePickers.themefilePickerActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(0, request.getIntExtra("nononsense.intent.MODE", -1));

        // the picker answers with a content URI of the app's file provider, as FilePickerFragment.toUri makes it
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/Picked.itz");
        // Forest.itz is copied under Download as Picked.itz, outside the listed themes.
        AppTestSupport.copy(new File(AppTestSupport.SAMPLE_THEMES, "Forest.itz"), picked);
        Intent result = new Intent().setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", picked));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);

        AppTestSupport.waitFor(activity, EditFragment.class);
        // Compared as canonical files, so differences in how the two paths are spelled do not
        // matter.
        assertEquals(picked.getCanonicalFile(), MainActivity.appSettings.selectedFile.getCanonicalFile());
        // The name comes from the picked file, while the label still comes from the archive's
        // description.
        assertEquals("Picked", MainActivity.appSettings.selectedName);
        assertEquals("Forest Green", MainActivity.themeDescription.getLabel());
        // A preview image in the working folder shows the archive was unpacked there.
        assertTrue(new File(MainActivity.appSettings.selectedThemeDir, "preview/preview_main_0.jpg").isFile());
    }
}
