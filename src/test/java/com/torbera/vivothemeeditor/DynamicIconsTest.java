/*
 * Drives the dynamic icons screen under Robolectric and checks the result in an exported archive.
 * Each test opens a theme for editing and reaches the screen through open, which goes via the
 * icons section. The calendar, weather and clock spinners are then checked and set. Done or
 * Cancel, then Back, leave the section before the archive is built, so the export reflects what
 * was saved. The second test first plants old files in the theme folder, to show that Stock clears
 * only the folder of the spinner it was chosen on.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;

/** Job 7: dynamic icons listed from the expansion file, chosen, and exported. */
@RunWith(RobolectricTestRunner.class)
public class DynamicIconsTest {

    /**
     * The three spinners share one row layout, so both tests loop over these ids and apply the
     * same checks to each.
     */
    private static final int[] SPINNERS = {R.id.calendarSpinner, R.id.weatherSpinner, R.id.clockSpinner};

    @Test
    public void listsTheExpansionSetsAndDoneExportsThem() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        open(activity);
        for (int id : SPINNERS) {
            Spinner spinner = (Spinner) activity.findViewById(id);
            // (Current), (Stock) and the one sample set, "Plain".
            assertEquals(3, spinner.getAdapter().getCount());
            // the stock row's view, recycled for the current row, shows the current row's label
            SpinnerAdapter rows = spinner.getAdapter();
            assertEquals("(Current)", ((TextView) rows.getView(0, rows.getView(1, null, spinner), spinner)).getText().toString());
            // Row 2 is the sample set. Choosing it on all three spinners is what puts the calendar
            // day images, the clock dial and the weather background into the export checked below.
            spinner.setSelection(2);
        }
        activity.findViewById(R.id.doneButton).performClick();
        // Done leads back to the icons screen, and Back from there leaves the section before the
        // export is built.
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // Only five sample days are checked, not every day of the month.
        for (String day : new String[]{"1", "8", "16", "25", "30"})
            assertTrue(entries.contains("icons/dynamic_icon/com.bbk.calendar/" + day + ".png"));
        assertTrue(entries.contains("icons/dynamic_icon/com.android.BBKClock/clock_dial.png"));
        assertTrue(entries.contains("icons/dynamic_icon/com.vivo.weather/dynamic_weather_bg.png"));
    }

    @Test
    public void stockEmptiesOnlyItsFolderAndCancelKeepsTheSavedChoice() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // Old files are planted in the calendar and clock folders so the export can show which of
        // them Stock removed.
        File dynamic = new File(MainActivity.appSettings.selectedThemeDir, "icons/dynamic_icon");
        for (String app : new String[]{"com.bbk.calendar", "com.android.BBKClock"}) {
            new File(dynamic, app).mkdirs();
            new File(dynamic, app + "/old.png").createNewFile();
        }
        open(activity);
        ((Spinner) activity.findViewById(R.id.calendarSpinner)).setSelection(1);
        // Only the calendar spinner was moved to row 1, (Stock); the clock spinner stays on
        // (Current) when Done saves.
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);

        // Reopened, the screen shows the saved choice; a changed one is dropped by Cancel.
        activity.findViewById(R.id.dynamicIconsButton).performClick();
        AppTestSupport.waitFor(activity, DynamicIconsFragment.class);
        Spinner calendar = (Spinner) activity.findViewById(R.id.calendarSpinner);
        assertEquals(1, calendar.getSelectedItemPosition());
        calendar.setSelection(2);
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        // The saved calendar choice is read from themeData.width. It is still 1 after Cancel, so
        // row 2, picked on the reopened screen, was not kept.
        assertEquals(1, MainActivity.themeData.width);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // The calendar folder survives only as an empty directory entry, with neither its old file
        // nor a sample image. The clock folder, left on (Current), keeps its old file.
        assertTrue(entries.contains("icons/dynamic_icon/com.bbk.calendar/"));
        assertFalse(entries.contains("icons/dynamic_icon/com.bbk.calendar/old.png"));
        assertFalse(entries.contains("icons/dynamic_icon/com.bbk.calendar/1.png"));
        assertTrue(entries.contains("icons/dynamic_icon/com.android.BBKClock/old.png"));
    }

    /**
     * Enters grid cell 0, the icons section, then presses the dynamic icons button. It waits for
     * each screen so the spinners exist before the caller looks them up.
     */
    private static void open(MainActivity activity) {
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
        activity.findViewById(R.id.dynamicIconsButton).performClick();
        AppTestSupport.waitFor(activity, DynamicIconsFragment.class);
    }
}
