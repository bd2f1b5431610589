/*
 * A Robolectric test of the Icons menu's remove-old-icons box. Ticking it, then making an icon
 * edit, must drop the theme's old launcher mask images and app icons from the export. It must keep
 * theme.xml and the new iconsize.xml.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;

/** Job 6: the Icons menu and its remove-old-icons box. */
@RunWith(RobolectricTestRunner.class)
public class IconsMenuTest {

    @Test
    public void removeOldIconsBoxClearsTheThemesOldIconsOnExport() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // The chosen theme carries old launcher masks and app icons.
        File theme = MainActivity.appSettings.selectedThemeDir;
        // Creates empty files; only their names matter to the export checks.
        for (String name : new String[]{"launcher/icon_mask.png", "launcher/folder_icon.png", "launcher/theme.xml", "icons/org.example.old.png"}) {
            new File(theme, name).getParentFile().mkdirs();
            new File(theme, name).createNewFile();
        }
        openIcons(activity);
        activity.findViewById(R.id.removeOldCheckBox).performClick();

        // The box takes effect with an icon edit: the icon size here.
        activity.findViewById(R.id.iconSizeButton).performClick();
        AppTestSupport.waitFor(activity, IconSizeFragment.class);
        // Ticks the icon size screen's box so that Done counts as an icon edit.
        activity.findViewById(R.id.chkEditIconsExtras).performClick();
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        // The tick must survive the trip to the icon size screen and back.
        assertTrue(((CheckBox) activity.findViewById(R.id.removeOldCheckBox)).isChecked());
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        assertTrue(entries.contains("launcher/iconsize.xml"));
        // theme.xml is in the same launcher folder as the masks but must not be removed.
        assertTrue(entries.contains("launcher/theme.xml"));
        assertFalse(entries.contains("launcher/icon_mask.png"));
        assertFalse(entries.contains("launcher/folder_icon.png"));
        assertFalse(entries.contains("icons/org.example.old.png"));
    }

    /**
     * Section 0 is the Icons menu.
     */
    private static void openIcons(MainActivity activity) {
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
    }
}
