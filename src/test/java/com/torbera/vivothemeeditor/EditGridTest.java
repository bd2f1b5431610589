package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the editor grid opens each section, Next opens the export screen, Back returns. */
@RunWith(RobolectricTestRunner.class)
public class EditGridTest {

    @Test
    public void cellsOpenTheirScreensNextOpensExportBackReturnsHome() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        Class<?>[] screens = {IconsFragment.class, StatusBarFragment.class, NotificationPanelFragment.class,
                WallpaperFragment.class, LockScreenFragment.class, PreviewFragment.class};
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            grid = (GridView) activity.findViewById(R.id.grid);
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            AppTestSupport.waitFor(activity, screens[i].asSubclass(Fragment.class));
            activity.onBackPressed();
            AppTestSupport.waitFor(activity, EditFragment.class);
        }

        activity.findViewById(R.id.nextButton).performClick();
        AppTestSupport.waitFor(activity, ExportThemeFragment.class);
        activity.findViewById(R.id.backButton).performClick();
        AppTestSupport.waitFor(activity, EditFragment.class);

        activity.findViewById(R.id.backButton).performClick();
        AppTestSupport.waitFor(activity, ThemeSelectFragment.class);
    }
}
