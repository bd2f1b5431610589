/*
 * Runs the export screen from start to end. openExport starts editing Ocean Blue and presses Next;
 * the tests then fill in the name and folder and press Finish. The first test answers the folder
 * picker with a content URI, waits for the installed dialog and checks the built .itz archive. It
 * then confirms the dialog and waits for the settings to be cleared and the theme list to return.
 * The second test checks that an empty name, and then an unset default folder, each give a message
 * dialog and build no archive.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Set;

/** Job 19: the export screen's name and folder, the build, the done dialog and the return home. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void pickedFolderAndNameGetTheThemeThenOkClearsAndReturnsHome() throws Exception {
        MainActivity activity = openExport();
        EditText name = (EditText) activity.findViewById(R.id.nameEditText);
        assertEquals("the theme's own title", "Ocean Blue", name.getText().toString());
        ((CheckBox) activity.findViewById(R.id.chkEditFileName)).setChecked(true);
        // The path button starts the folder picker for a result. The request is taken from the
        // shadow activity so the test can answer it.
        activity.findViewById(R.id.pathButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FilePickers.folderFilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("nononsense.intent.MODE", -1));
        // FilePicker answers with a content URI of the app's FileProvider
        File folder = new File(Environment.getExternalStorageDirectory(), "Exported");
        folder.mkdirs();
        // The URI is the provider authority, a root segment, then the folder's absolute path. The
        // outputDir check below confirms the app maps it back to the same File.
        Uri picked = Uri.parse("content://com.torbera.vivothemeeditor.provider/root" + folder.getAbsolutePath());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(folder, MainActivity.appSettings.outputDir);
        name.setText("Deep Sea");

        activity.findViewById(R.id.finishButton).performClick();
        // The archive is only read once the dialog with the installed message is showing.
        // waitForDialog polls for it for up to a minute.
        AlertDialog done = waitForDialog(activity.getString(R.string.theme_installed));
        File itz = new File(folder, "Deep Sea.itz");
        Set<String> names = AppTestSupport.entryNames(itz, null);
        assertTrue(names.contains("description.xml"));
        assertTrue(names.contains("com.android.systemui"));
        assertTrue("a theme without a key gets the expansion file's", names.contains("key"));

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Confirming the done dialog brings up another dialog while the settings are cleared. The
        // loop runs queued work until that dialog closes, and fails after ten seconds.
        Dialog clearing = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 10000; clearing.isShowing(); AppTestSupport.idle())
            assertTrue("the settings were not cleared", System.currentTimeMillis() < end);
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
        // After clearing, outputDir no longer points at the picked folder, and the working theme
        // folder is left empty.
        assertFalse(folder.equals(MainActivity.appSettings.outputDir));
        assertEquals(0, MainActivity.appSettings.selectedThemeDir.list().length);
    }

    @Test
    public void emptyNameOrNoFolderIsRefusedWithoutBuilding() throws Exception {
        MainActivity activity = openExport();
        ((CheckBox) activity.findViewById(R.id.chkEditFileName)).setChecked(true);
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("");
        // An empty name must be refused with the invalid-name message.
        activity.findViewById(R.id.finishButton).performClick();
        assertEquals(activity.getString(R.string.not_valid_theme_name), latestMessage());

        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Deep Sea");
        // no default folder has been stored on a first run
        ((CheckBox) activity.findViewById(R.id.defaultPathCheckBox)).setChecked(true);
        activity.findViewById(R.id.finishButton).performClick();
        assertEquals(activity.getString(R.string.not_valid_output_directory), latestMessage());
        AppTestSupport.idle();
        // After queued work has run, no Deep Sea.itz exists in the external storage root, so
        // nothing was built.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Deep Sea.itz").exists());
    }

    /**
     * Runs pending work first so the dialog exists, then returns the latest alert's message. It
     * fails when no alert was shown.
     */
    private static String latestMessage() {
        AppTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    private static MainActivity openExport() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        activity.findViewById(R.id.nextButton).performClick();
        AppTestSupport.waitFor(activity, ExportThemeFragment.class);
        return activity;
    }

    private static AlertDialog waitForDialog(String message) {
        // Polls for up to 60 seconds, running queued work on each pass. It returns the latest
        // alert only when it is showing and its message equals the given text, so an older dialog
        // with another message is passed over.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage()))
                return dialog;
        }
        fail("no dialog: " + message);
        // Not reached, since fail throws; the line only satisfies the return type.
        return null;
    }
}
