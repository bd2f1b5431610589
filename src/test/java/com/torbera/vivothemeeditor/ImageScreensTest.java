/*
 * Robolectric tests for the wallpaper (section 3), lock screen (section 4) and preview (section 5)
 * screens. Each picks and crops images with AppTestSupport.pickAndCrop, presses Done and checks
 * the exported entry names. The tests also cover removing a wallpaper, cancelling a pick, and
 * editing or removing preview list items through the item dialog.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;

import javax.imageio.ImageIO;

/** Jobs 16-18: wallpaper, lock screen and preview images, picked and cropped, reach the export. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {

    @Test
    public void wallpaperIsExportedAsDefaultWallpaperJpg() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        AppTestSupport.openSection(activity, 3, WallpaperFragment.class);
        activity.findViewById(R.id.browseButton).performClick();
        AppTestSupport.pickAndCrop(activity);
        activity.findViewById(R.id.doneButton).performClick();

        Set<String> names = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        assertTrue(names.contains("wallpaper/default_wallpaper.jpg"));
        // A cropped wallpaper is exported as a jpg, and the theme's own png is not exported
        // alongside it.
        assertFalse(names.contains("wallpaper/default_wallpaper.png"));
    }

    @Test
    public void removedWallpaperAndCancelledPickKeepTheThemesOwn() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        AppTestSupport.openSection(activity, 3, WallpaperFragment.class);
        activity.findViewById(R.id.browseButton).performClick();
        AppTestSupport.pickAndCrop(activity);
        // Remove drops the cropped image; the browse that follows is then cancelled.
        activity.findViewById(R.id.removeButton).performClick();
        activity.findViewById(R.id.browseButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the pick with RESULT_CANCELED and no data, as the gallery does when the user
        // backs out.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        assertNull("a cancelled pick starts no crop", shadow.getNextStartedActivityForResult());
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, EditFragment.class);
        // After the remove and the cancelled pick, no wallpaper file is staged.
        assertNull(MainActivity.themeData.backgroundFile);

        Set<String> names = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // With nothing staged, the theme's own png wallpaper is exported and no jpg is written.
        assertTrue(names.contains("wallpaper/default_wallpaper.png"));
        assertFalse(names.contains("wallpaper/default_wallpaper.jpg"));
    }

    @Test
    public void lockScreenIsExportedAsDefaultLockWallpaper() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        AppTestSupport.openSection(activity, 4, LockScreenFragment.class);
        activity.findViewById(R.id.browseButton).performClick();
        AppTestSupport.pickAndCrop(activity);
        activity.findViewById(R.id.doneButton).performClick();

        Set<String> names = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        assertTrue(names.contains("wallpaper/default_lock_wallpaper.jpg"));
    }

    @Test
    public void coverAndEachListAreExportedAsPreviewFiles() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        AppTestSupport.openSection(activity, 5, PreviewFragment.class);
        activity.findViewById(R.id.coverImageView).performClick();
        AppTestSupport.pickAndCrop(activity);
        // Picks the first item of each preview list in turn, and each pick is cropped before the
        // next list is clicked.
        for (int list : new int[]{R.id.iconsList, R.id.lockscreenList, R.id.launcherList, R.id.contactsList}) {
            clickItem(activity, list, 0);
            AppTestSupport.pickAndCrop(activity);
        }
        activity.findViewById(R.id.doneButton).performClick();

        Set<String> names = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // The cover and the four list picks together must produce all six of these preview names.
        for (String name : new String[]{"preview_lockscreen_0.jpg", "preview_settings_0.jpg", "preview_lockscreen_1.jpg",
                "preview_launcher_0.jpg", "preview_contact_0.jpg", "preview_main_0.jpg"})
            assertTrue(name, names.contains("preview/" + name));
    }

    @Test
    public void previewListEditReplacesAndRemoveDrops() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        AppTestSupport.openSection(activity, 5, PreviewFragment.class);
        clickItem(activity, R.id.launcherList, 0);
        AppTestSupport.pickAndCrop(activity);
        // Item 1 can be clicked only after item 0 holds an image.
        clickItem(activity, R.id.launcherList, 1);
        AppTestSupport.pickAndCrop(activity);
        PreviewFragment.ImageAdapter launcher = (PreviewFragment.ImageAdapter) ((TwoWayView) activity.findViewById(R.id.launcherList)).getAdapter();
        File first = launcher.getFile(0);
        File second = launcher.getFile(1);

        // Clicking a filled item opens the remove-or-edit dialog; the positive button edits it
        // with a new pick and crop.
        clickItem(activity, R.id.launcherList, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.pickAndCrop(activity);
        // The edit changes neither the count nor item 1; item 0 now holds a new file.
        assertEquals(3, launcher.getCount());
        assertFalse(first.equals(launcher.getFile(0)));
        assertEquals(second, launcher.getFile(1));
        clickItem(activity, R.id.launcherList, 1);
        // The neutral button removes item 1, so the count drops by one.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, launcher.getCount());

        activity.findViewById(R.id.doneButton).performClick();
        Set<String> names = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // With only one launcher image left, just the _0 file is exported.
        assertTrue(names.contains("preview/preview_launcher_0.jpg"));
        assertFalse(names.contains("preview/preview_launcher_1.jpg"));
    }

    /**
     * Clicks a TwoWayView item, passing a row view made by the adapter as the clicked view. It
     * then idles so the dialog or picker that the click opens is ready.
     */
    private static void clickItem(MainActivity activity, int list, int position) {
        TwoWayView view = (TwoWayView) activity.findViewById(list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
        AppTestSupport.idle();
    }

    /** Presses a button of the "remove or edit" dialog. */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppTestSupport.idle();
    }
}
