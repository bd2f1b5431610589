/*
 * Walks the editor's section grid and the screens around it. The first test clicks each of the six
 * cells in turn and returns with Back after each one. It then follows Next to the export screen
 * and Back out to the theme list. The second test deletes the expansion files from the app's obb
 * folder. It then checks that every art spinner is left with only its two fixed rows, even where
 * saved choices point at sets: status bar, dynamic icons, icon masks and the shortcut dialog.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 5: the editor grid opens each section, Next opens the export screen, Back returns. */
@RunWith(RobolectricTestRunner.class)
public class EditGridTest {

    @Test
    public void cellsOpenTheirScreensNextOpensExportBackReturnsHome() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // The order must match the grid's cell order, since cell i is expected to open screens[i].
        Class<?>[] screens = {IconsFragment.class, StatusBarFragment.class, NotificationPanelFragment.class,
                WallpaperFragment.class, LockScreenFragment.class, PreviewFragment.class};
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The grid is looked up again on each pass, so the click goes to the view shown after
            // returning to the editor rather than to a reference held from before.
            grid = (GridView) activity.findViewById(R.id.grid);
            // performItemClick needs a row view, so the adapter builds one for position i;
            // position and id are both passed as i.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            AppTestSupport.waitFor(activity, screens[i].asSubclass(Fragment.class));
            // Back from each section must land on the editor grid, which the next wait confirms
            // before the loop moves on.
            activity.onBackPressed();
            AppTestSupport.waitFor(activity, EditFragment.class);
        }

        activity.findViewById(R.id.nextButton).performClick();
        AppTestSupport.waitFor(activity, ExportThemeFragment.class);
        activity.findViewById(R.id.backButton).performClick();
        AppTestSupport.waitFor(activity, EditFragment.class);

        // Back on the editor leaves it for the theme list.
        activity.findViewById(R.id.backButton).performClick();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
    }

    @Test
    public void withoutTheExpansionFileTheArtScreensOfferOnlyTheirFixedRows() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // Every file in the app's obb folder on external storage is deleted, so the screens below
        // find no expansion file to list sets from.
        for (File obb : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName()).listFiles())
            obb.delete();

        AppTestSupport.openSection(activity, 1, StatusBarFragment.class);
        assertFixedRowsOnly(activity, R.id.batterySpinner, R.id.signalSpinner, R.id.wifiSpinner);
        activity.onBackPressed();
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
        activity.findViewById(R.id.dynamicIconsButton).performClick();
        AppTestSupport.waitFor(activity, DynamicIconsFragment.class);
        assertFixedRowsOnly(activity, R.id.calendarSpinner, R.id.weatherSpinner, R.id.clockSpinner);
        activity.onBackPressed();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        // sets chosen while the file was there
        MainActivity.themeData.alpha = 2;
        MainActivity.themeData.offsetX = 3;
        // Even with set choices saved in alpha and offsetX, the mask screen still lists only its
        // fixed rows.
        activity.findViewById(R.id.iconMaskButton).performClick();
        AppTestSupport.waitFor(activity, IconsMaskFragment.class);
        assertFixedRowsOnly(activity, R.id.appsIconsMaskSpinner, R.id.foldersIconsMaskSpinner);
        activity.onBackPressed();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.onBackPressed();
        AppTestSupport.openSection(activity, 2, NotificationPanelFragment.class);
        activity.findViewById(R.id.shortcutsButton).performClick();
        AppTestSupport.waitFor(activity, ShortcutsFragment.class);
        GridView shortcuts = (GridView) activity.findViewById(R.id.shortcutsGridView);
        // Clicking the first shortcut cell opens an alert dialog, and its icon spinner is checked
        // the same way.
        shortcuts.performItemClick(shortcuts.getAdapter().getView(0, null, shortcuts), 0, 0);
        AppTestSupport.idle();
        // A count of 2 means (Current) and (Stock) only, the same rule assertFixedRowsOnly applies
        // to the screens.
        assertEquals(2, ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconSpinner)).getAdapter().getCount());
    }

    /** Each spinner offers (Current) and (Stock) alone. */
    private static void assertFixedRowsOnly(MainActivity activity, int... spinners) {
        for (int id : spinners)
            assertEquals(2, ((Spinner) activity.findViewById(id)).getAdapter().getCount());
    }
}
