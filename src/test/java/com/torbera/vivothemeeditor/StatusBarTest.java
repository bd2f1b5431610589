/*
 * Opens the status bar screen (section 1) while editing Ocean Blue. It checks the spinner rows
 * and, after an export, which vivo_battery_ files the com.android.systemui entry holds. One test
 * picks the expansion file's set. The other picks (Stock), reopens the screen, changes the row and
 * cancels, showing that the saved choice stays.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;

/** Job 12: the status bar screen lists the expansion file's sets and its choice reaches the export. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {

    @Test
    public void chosenBatterySetIsExportedInSystemui() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openStatusBar(activity);
        Spinner battery = (Spinner) activity.findViewById(R.id.batterySpinner);
        // (Current), (Stock), then the sample expansion file's one set of each kind
        assertEquals(3, battery.getAdapter().getCount());
        // Row 2 is a ZipEntryRO from the expansion file; its mFileName is the set's folder path,
        // ending in a slash.
        assertEquals("status_bar/battery/Plain/", ((com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO) battery.getAdapter().getItem(2)).mFileName);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.wifiSpinner)).getAdapter().getCount());
        battery.setSelection(2);
        activity.findViewById(R.id.doneButton).performClick();

        File itz = AppTestSupport.export(activity);
        Set<String> systemui = AppTestSupport.entryNames(itz, "com.android.systemui");
        // Choosing a set writes that set's files, and no vivo_battery_old.png is left in the
        // export.
        assertTrue(systemui.contains("vivo_battery_20_03_white.png"));
        assertTrue(systemui.contains("vivo_battery_charge_20_19_white.png"));
        assertFalse(systemui.contains("vivo_battery_old.png"));
    }

    @Test
    public void stockRemovesOldBatteryFilesAndCancelKeepsTheSavedChoice() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        openStatusBar(activity);
        ((Spinner) activity.findViewById(R.id.batterySpinner)).setSelection(1);
        activity.findViewById(R.id.doneButton).performClick();

        openStatusBar(activity);
        Spinner battery = (Spinner) activity.findViewById(R.id.batterySpinner);
        // Reopening shows row 1, the (Stock) choice saved by Done.
        assertEquals(1, battery.getSelectedItemPosition());
        battery.setSelection(2);
        activity.findViewById(R.id.cancelButton).performClick();
        // themeData.red still holds 1, so Cancel kept the saved row and dropped the change to row
        // 2.
        assertEquals(1, MainActivity.themeData.red);

        Set<String> systemui = AppTestSupport.entryNames(AppTestSupport.export(activity), "com.android.systemui");
        // With (Stock), no exported file may start with vivo_battery_.
        for (String name : systemui)
            assertFalse(name, name.startsWith("vivo_battery_"));
        // the shortcut file of the sample theme stays: only battery files go
        assertTrue(systemui.contains("vivo_upslide_switcher_wifi_on.png"));
    }

    private static void openStatusBar(MainActivity activity) {
        // Section 1 of the edit screen is the status bar; the notification panel is section 2.
        AppTestSupport.openSection(activity, 1, StatusBarFragment.class);
    }
}
