/*
 * Tests the icon mask screen, reached through open, against exported themes. The app spinner lists
 * (Current), (Stock) and the sets in the main expansion stub. The folder spinner adds a custom row
 * at index 2, which starts a choice dialog, a gallery pick and a crop. crop plays the crop
 * activity, and read pulls an entry's bytes from a zip so exported images can be compared with
 * their sources. The custom folder image and its choice live in themeData.fontFile and
 * themeData.offsetX, which the last two tests set and check directly.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipFile;

/** Job 8: app and folder masks from the expansion file, a custom folder icon from a cropped gallery image (from an icon pack: IconPackTest). */
@RunWith(RobolectricTestRunner.class)
public class IconMaskTest {

    /**
     * The stub main expansion file, read directly to get the bytes a chosen set should export.
     */
    private static final File MAIN_EXPANSION = new File("stubs/main.1.com.torbera.vivothemeeditor.obb");

    @Test
    public void listsTheExpansionMasksAndDoneExportsThem() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        open(activity);
        Spinner apps = (Spinner) activity.findViewById(R.id.appsIconsMaskSpinner);
        Spinner folders = (Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner);
        // (Current), (Stock), then the sets; the folder list has a custom row before its sets.
        assertEquals(3, apps.getAdapter().getCount());
        // label reads the row's text view, so this checks the set name and not just the count.
        assertEquals("Round", label(apps, 2));
        assertEquals(4, folders.getAdapter().getCount());
        assertEquals("Square", label(folders, 3));
        apps.setSelection(2);
        folders.setSelection(3);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        File theme = AppTestSupport.export(activity);
        Set<String> entries = AppTestSupport.entryNames(theme, null);
        // Choosing Round writes icon_mask.png and icon_bg_one.png, while the set's Preview.png is
        // not exported.
        assertTrue(entries.contains("launcher/icon_mask.png"));
        assertTrue(entries.contains("launcher/icon_bg_one.png"));
        assertFalse(entries.contains("launcher/Preview.png"));
        // The exported folder icon must match the Square set's folder_icon.png byte for byte.
        assertArrayEquals(read(MAIN_EXPANSION, "folder_masks/Square/folder_icon.png"), read(theme, "launcher/folder_icon.png"));
    }

    @Test
    public void stockRowsRemoveTheThemesOldMasksOnly() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        File launcher = new File(MainActivity.appSettings.selectedThemeDir, "launcher");
        launcher.mkdirs();
        // Old mask files, one with an upper-case extension, and an unrelated theme.xml are planted
        // in the launcher folder.
        for (String name : new String[]{"icon_mask.png", "icon_bg_eight.PNG", "app_folder_icon.png", "folder_icon_cover_1.png", "theme.xml"})
            new File(launcher, name).createNewFile();
        open(activity);
        ((Spinner) activity.findViewById(R.id.appsIconsMaskSpinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(1);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // Stock on both spinners removes every old mask, icon_bg_eight.PNG included, and writes no
        // new one, while theme.xml is kept.
        assertTrue(entries.contains("launcher/theme.xml"));
        for (String name : new String[]{"icon_mask.png", "icon_bg_eight.PNG", "app_folder_icon.png", "folder_icon_cover_1.png", "icon_bg_one.png", "folder_icon.png"})
            assertFalse(name, entries.contains("launcher/" + name));
    }

    @Test
    public void croppedGalleryImageBecomesBothFolderIcons() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        open(activity);
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(2);
        // Selecting the custom row opens a choice dialog once queued work runs; item 1 leads to an
        // image pick.
        AppTestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File picked = AppTestSupport.image(new File(Environment.getExternalStorageDirectory(), "picked.png"));
        // answer returns the picked file's URI as the activity result, which leads to the crop
        // request read next.
        AppTestSupport.answer(activity, new Intent().setData(Uri.fromFile(picked)));
        byte[] cropped = crop(activity);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        // fontFile holds the saved custom image. Its path is kept now so the test can show that
        // the export deletes it.
        File custom = MainActivity.themeData.fontFile;
        activity.findViewById(R.id.backButton).performClick();

        File theme = AppTestSupport.export(activity);
        // The single cropped image becomes both folder_icon.png and app_folder_icon.png.
        assertArrayEquals(cropped, read(theme, "launcher/folder_icon.png"));
        assertArrayEquals(cropped, read(theme, "launcher/app_folder_icon.png"));
        assertFalse(custom.exists());
    }

    @Test
    public void savedCustomIconReopensQuietlyACancelledPickResetsTheRowAndCancelKeepsIt() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        File custom = AppTestSupport.image(new File(Environment.getExternalStorageDirectory(), "custom.png"));
        // offsetX 2 marks the custom row as saved and fontFile names its image, so the screen
        // opens on row 2.
        MainActivity.themeData.offsetX = 2;
        MainActivity.themeData.fontFile = custom;
        open(activity);
        Spinner folders = (Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner);
        assertEquals(2, folders.getSelectedItemPosition());
        // No dialog on opening means restoring a saved custom row does not start a new pick.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving away and back to row 2 counts as a fresh pick, which does open the dialog.
        folders.setSelection(3);
        AppTestSupport.idle();
        folders.setSelection(2);
        AppTestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick returns the folder spinner to row 0, (Current).
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        assertEquals(0, folders.getSelectedItemPosition());

        // Cancel leaves offsetX and fontFile as they were before the screen opened.
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        assertEquals(2, MainActivity.themeData.offsetX);
        assertEquals(custom, MainActivity.themeData.fontFile);
    }

    private static void open(MainActivity activity) {
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
        activity.findViewById(R.id.iconMaskButton).performClick();
        AppTestSupport.waitFor(activity, IconsMaskFragment.class);
    }

    private static String label(Spinner spinner, int row) {
        // Row views are built fresh, without recycling, and their iconText is read.
        return ((TextView) spinner.getAdapter().getView(row, null, spinner).findViewById(R.id.iconText)).getText().toString();
    }

    /** Plays uCrop: writes the cropped image where it was asked to, and answers with its place. */
    private static byte[] crop(MainActivity activity) throws IOException {
        // The output URI the app passed to uCrop says where the cropped image must be written.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A new image is written at that path, and its bytes are what the app should export.
        File cropped = AppTestSupport.image(new File(output.getPath()));
        // UCrop.getOutput reads this extra from a result intent, so the answer carries only the
        // output URI.
        AppTestSupport.answer(activity, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        return Files.readAllBytes(cropped.toPath());
    }

    private static byte[] read(File zip, String entry) throws IOException {
        // The zip file and the entry stream are closed together when the block ends.
        try (ZipFile file = new ZipFile(zip); InputStream in = file.getInputStream(file.getEntry(entry))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileUtils.copyStream(in, bytes);
            return bytes.toByteArray();
        }
    }
}
