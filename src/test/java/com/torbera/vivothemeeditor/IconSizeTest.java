/*
 * Robolectric tests for the icon size screen. The check box enables the seek bar, a simulated drag
 * sets the size, and Done or Cancel decides whether the size is kept. One test writes a theme
 * iconsize.xml first and checks that the export replaces only its width and height; the other
 * checks that Cancel leaves themeData untouched.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** Job 11: the icon size screen, its Done and Cancel, and the iconsize.xml it exports. */
@RunWith(RobolectricTestRunner.class)
public class IconSizeTest {

    @Test
    public void doneWritesTheSizeIntoTheThemesIconsizeXml() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // The theme's own iconsize.xml keeps its other lines.
        File xml = new File(MainActivity.appSettings.selectedThemeDir, "launcher/iconsize.xml");
        // The theme directory may have no launcher folder yet.
        xml.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(xml)) {
            // Width and height start at 144, and margin is 4, which the export must keep.
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ICONSIZE>\n\t<width>144</width>\n\t<height>144</height>\n\t<margin>4</margin>\n</ICONSIZE>\n".getBytes(StandardCharsets.UTF_8));
        }
        open(activity);
        // The seek bar starts disabled, as the cancel test asserts; ticking the box enables it.
        activity.findViewById(R.id.chkEditIconsExtras).performClick();
        drag(activity, 96);
        // The label shows the seek bar's progress followed by "dp".
        assertEquals("96dp", ((TextView) activity.findViewById(R.id.text_icon_size)).getText().toString());
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        try (ZipFile theme = new ZipFile(AppTestSupport.export(activity));
             InputStream in = theme.getInputStream(theme.getEntry("launcher/iconsize.xml"))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            FileUtils.copyStream(in, text);
            // Only width and height change from 144 to 96. The platform line separator is
            // normalised to \n, and the expected text has no trailing newline.
            assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ICONSIZE>\n\t<width>96</width>\n\t<height>96</height>\n\t<margin>4</margin>\n</ICONSIZE>",
                    text.toString("UTF-8").replace(System.lineSeparator(), "\n"));
        }
    }

    @Test
    public void cancelDropsTheStagedSizeAndBox() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        open(activity);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_icon_size);
        // The seek bar is disabled until the check box is ticked.
        assertFalse(seekBar.isEnabled());
        activity.findViewById(R.id.chkEditIconsExtras).performClick();
        drag(activity, 100);
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        // After Cancel, themeData.textSize is still 64 and themeData.visible is still false, so
        // neither the dragged 100 nor the ticked box was kept.
        assertEquals(64, MainActivity.themeData.textSize);
        assertFalse(MainActivity.themeData.visible);
    }

    /**
     * Opens section 0 (the Icons menu), then its icon size screen.
     */
    private static void open(MainActivity activity) {
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
        activity.findViewById(R.id.iconSizeButton).performClick();
        AppTestSupport.waitFor(activity, IconSizeFragment.class);
    }

    /** Moves the seek bar as a finished drag does. */
    private static void drag(MainActivity activity, int size) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_icon_size);
        // A programmatic setProgress does not fire the tracking callbacks, so both are called on
        // the listener directly around it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(size);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }
}
