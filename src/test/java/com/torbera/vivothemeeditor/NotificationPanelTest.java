/*
 * Drives the notification panel menu and checks what the export writes into the
 * com.android.systemui entry of the .itz. Each test starts editing Ocean Blue and opens the panel
 * (section 2) or its shortcuts screen. It then changes things through the app's dialogs, goes back
 * to EditFragment and exports. The helpers click a grid cell and take the newest AlertDialog, set
 * a spinner row or type into the colour picker, idling the main looper after each action so the
 * next step sees the settled UI. hasPixel opens the systemui entry as a zip nested in the .itz and
 * scans one image for a colour.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** Jobs 13-15: the notification panel menu, its background and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPanelTest {

    /**
     * Positions in the shortcuts grid; editShortcut uses each one both as the adapter position and
     * as the clicked item's position.
     */
    private static final int WIFI = 18;
    private static final int POWER_OFF = 9;
    private static final int BLUETOOTH = 1;

    @Test
    public void menuOpensBackgroundAndShortcutsAndGoesBack() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openPanel(activity);
        activity.findViewById(R.id.backgroundButton).performClick();
        AppTestSupport.waitFor(activity, NotificationBackgroundFragment.class);
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, NotificationPanelFragment.class);
        activity.findViewById(R.id.shortcutsButton).performClick();
        AppTestSupport.waitFor(activity, ShortcutsFragment.class);
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, NotificationPanelFragment.class);
        activity.findViewById(R.id.backButton).performClick();
        AppTestSupport.waitFor(activity, EditFragment.class);
    }

    @Test
    public void pickedAndCroppedBackgroundIsExportedAsBlurBackground() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openPanel(activity);
        activity.findViewById(R.id.backgroundButton).performClick();
        AppTestSupport.waitFor(activity, NotificationBackgroundFragment.class);
        activity.findViewById(R.id.browseButton).performClick();
        AppTestSupport.pickAndCrop(activity);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, NotificationPanelFragment.class);
        assertTrue(MainActivity.themeData.imageFile.exists());
        activity.findViewById(R.id.backButton).performClick();

        Set<String> systemui = AppTestSupport.entryNames(AppTestSupport.export(activity), "com.android.systemui");
        assertTrue(systemui.contains("vivo_statusbar_blur_bg.png"));
    }

    @Test
    public void shortcutIconAndColoursAreTintedIntoTheExport() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openShortcuts(activity);
        // accent colour for all shortcuts through the colour picker
        activity.findViewById(R.id.onColorButton).performClick();
        // Opaque red: hasPixel later looks for 0xFF0000 in the wifi on image to prove this accent
        // colour was applied.
        chooseColour("#FFFF0000");

        AlertDialog edit = editShortcut(activity, WIFI);
        Spinner icons = (Spinner) edit.findViewById(R.id.iconSpinner);
        // Three rows: (Current), (Stock), and the one wifi icon of the sample expansion file,
        // named by its path.
        assertEquals(3, icons.getAdapter().getCount());
        assertEquals("(Current)", icons.getAdapter().getItem(0));
        assertEquals("(Stock)", icons.getAdapter().getItem(1));
        assertEquals("toggle/WIFI/wifi_ring.png", icons.getAdapter().getItem(2));
        chooseIcon(edit, 2);
        edit.findViewById(R.id.offColorButton).performClick();
        // Opaque green, looked for later as 0x00FF00 in the wifi off image.
        chooseColour("#FF00FF00");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, NotificationPanelFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        File itz = AppTestSupport.export(activity);
        Set<String> systemui = AppTestSupport.entryNames(itz, "com.android.systemui");
        // With an icon row chosen, the wifi off and ing images are written as well as the on
        // image.
        assertTrue(systemui.contains("vivo_upslide_switcher_wifi_off.png"));
        assertTrue(systemui.contains("vivo_upslide_switcher_wifi_ing.png"));
        assertTrue(hasPixel(itz, "vivo_upslide_switcher_wifi_on.png", 0xFF0000));
        assertTrue(hasPixel(itz, "vivo_upslide_switcher_wifi_off.png", 0x00FF00));
    }

    @Test
    public void fixedNameActionStockAndCancelledDialogFollowTheirRules() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openShortcuts(activity);
        // The power-off shortcut has one image under a fixed name. Choosing an icon for it gives
        // vivo_upslide_switcher_power_off.png and no _on variant, as the assertions expect.
        AlertDialog edit = editShortcut(activity, POWER_OFF);
        chooseIcon(edit, 2);
        press(edit, DialogInterface.BUTTON_POSITIVE);
        edit = editShortcut(activity, WIFI);
        // Row 1 is (Stock), which the test expects to remove the theme's own wifi on image from
        // the export.
        chooseIcon(edit, 1);
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // the dialog opens on the row of the label chosen before
        edit = editShortcut(activity, WIFI);
        // The reopened dialog shows row 1, the (Stock) choice saved for wifi, rather than the
        // (Current) row.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.iconSpinner)).getSelectedItemPosition());
        press(edit, DialogInterface.BUTTON_NEGATIVE);
        edit = editShortcut(activity, BLUETOOTH);
        chooseIcon(edit, 2);
        // Cancelling drops the Bluetooth icon choice, so no vivo_upslide_switcher_bt_on.png
        // reaches the export.
        press(edit, DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, NotificationPanelFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> systemui = AppTestSupport.entryNames(AppTestSupport.export(activity), "com.android.systemui");
        assertTrue(systemui.contains("vivo_upslide_switcher_power_off.png"));
        assertFalse(systemui.contains("vivo_upslide_switcher_power_off_on.png"));
        assertFalse("(Stock) removes the theme's wifi images", systemui.contains("vivo_upslide_switcher_wifi_on.png"));
        assertFalse(systemui.contains("vivo_upslide_switcher_bt_on.png"));
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the button, then idles so the dialog's click handling has finished before the
        // caller goes on.
        dialog.getButton(button).performClick();
        AppTestSupport.idle();
    }

    private static void chooseIcon(AlertDialog edit, int row) {
        ((Spinner) edit.findViewById(R.id.iconSpinner)).setSelection(row);
        AppTestSupport.idle();
    }

    private static void openPanel(MainActivity activity) {
        AppTestSupport.openSection(activity, 2, NotificationPanelFragment.class);
    }

    private static void openShortcuts(MainActivity activity) {
        openPanel(activity);
        activity.findViewById(R.id.shortcutsButton).performClick();
        AppTestSupport.waitFor(activity, ShortcutsFragment.class);
    }

    private static AlertDialog editShortcut(MainActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.shortcutsGridView);
        // performItemClick needs a view, so one is built from the grid's adapter for that
        // position. The click is expected to open the edit dialog that is returned below.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        AppTestSupport.idle();
        // Robolectric keeps the latest AlertDialog shown. If the click showed none, this is an
        // older dialog, or null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the colour into the shown colour picker and presses OK. */
    private static void chooseColour(String colour) {
        // The newest dialog is the colour picker. Its custom view, returned by
        // ShadowAlertDialog.getView, is an EditText, and typing a hex string there lets OK apply
        // it.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(picker).getView()).setText(colour);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /** Whether the image in the systemui entry has a visible pixel of the given RGB. */
    private static boolean hasPixel(File itz, String name, int rgb) throws Exception {
        // The com.android.systemui entry is itself a zip, so it is read as a stream of nested
        // entries rather than looked up by name.
        try (ZipFile file = new ZipFile(itz);
             ZipInputStream in = new ZipInputStream(file.getInputStream(file.getEntry("com.android.systemui")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                if (entry.getName().equals(name)) {
                    // The ZipInputStream now returns only the current entry's bytes, so ImageIO
                    // decodes just that image.
                    BufferedImage image = ImageIO.read((InputStream) in);
                    // Scans every pixel. Masking with 0xFFFFFF drops alpha for the colour match,
                    // and alpha must be above 0, so a fully transparent pixel does not count. For
                    // red, 0x00FF0000 fails and 0x80FF0000 passes.
                    for (int x = 0; x < image.getWidth(); x++)
                        for (int y = 0; y < image.getHeight(); y++)
                            if ((image.getRGB(x, y) & 0xFFFFFF) == rgb && image.getRGB(x, y) >>> 24 > 0)
                                return true;
                }
        }
        // Also false when the named image is not in the systemui entry.
        return false;
    }
}
