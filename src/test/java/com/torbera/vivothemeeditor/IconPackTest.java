/*
 * Robolectric tests for the icon pack screen, the custom icons screen and the folder icon source
 * on the icon mask screen, each checked through the exported theme's entry names or the static
 * MainActivity.themeData. installPack registers an icon pack in the shadow package manager, along
 * with a notes app and a clock app. It also maps the pack's package to PackResources, which serves
 * the APPFILTER string and a three-item drawable list from in-memory XML. Every test starts from
 * AppTestSupport.startEditing, except the loader test, which sets themeData itself. The private
 * helpers click through screens and dialogs and idle the main looper so posted work runs before
 * the asserts.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Jobs 9 and 10, and the icon pack source of job 8's folder icon: an installed icon pack's appfilter
 * loaded on the Icon pack screen, icons chosen per app, each exported.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    /**
     * Package names that the appfilter components, the installed apps and the expected export
     * entry names all share.
     */
    private static final String PACK = "org.example.iconpack", NOTES = "org.example.notes", CLOCK = "org.example.clock";

    /**
     * According to the loader test, the two notes items merge into one top-level notes entry with
     * no children, the plain-string item is dropped and the gone item stays. That leaves three
     * entries in file order: notes, clock, gone.
     */
    private static final String APPFILTER = "<resources>"
            + "<item component=\"ComponentInfo{org.example.notes/org.example.notes.NotesActivity}\" drawable=\"notes\"/>"
            // No drawable: its name comes from the component, here one the pack has, then one it lacks.
            + "<item component=\"ComponentInfo{org.example.clock/org.example.clock.ClockActivity}\"/>"
            + "<item component=\"ComponentInfo{org.example.notes/org.example.notes.Widget}\"/>"
            // Not a ComponentInfo: skipped, so it does not overwrite the notes drawable.
            + "<item component=\"org.example.notes/org.example.notes.NotesActivity\" drawable=\"clock\"/>"
            // An app that is not installed.
            + "<item component=\"ComponentInfo{org.example.gone/org.example.gone.Main}\" drawable=\"gone\"/>"
            + "</resources>";
    /**
     * Drawable names that PackResources.getIdentifier resolves to R.drawable.current; every other
     * name gets 0. The last name is the one the loader test expects for the clock item without a
     * drawable: "org.example.clock/org.example.clock.ClockActivity", lowercased, with the dots and
     * the slash turned into underscores.
     */
    private static final List<String> PACK_ICONS = Arrays.asList("notes", "clock", "gone", "org_example_clock_org_example_clock_clockactivity");

    /**
     * Picks the pack on the icon pack screen with installed-only ticked, then checks the saved
     * index and flag and which icons reach the export.
     */
    @Test
    public void installedOnlyPackDoneExportsItsIconsForInstalledApps() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        open(activity, R.id.iconPackButton, IconPackFragment.class);

        // The pack's ResolveInfo is registered under both the ADW and Nova theme actions, so a
        // count of 2 means the spinner lists it only once.
        Spinner packs = (Spinner) activity.findViewById(R.id.iconPackSpinner);
        // (None) and the pack, listed once although it answers two launchers.
        assertEquals(2, packs.getAdapter().getCount());
        // Position 0 is (None), so 1 is the pack.
        packs.setSelection(1);
        ((CheckBox) activity.findViewById(R.id.installedOnlyCheckBox)).setChecked(true);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        assertEquals(1, MainActivity.themeData.iconPackIndex);
        assertTrue(MainActivity.themeData.iconPackInstalledOnly);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        // The notes activity uses its app's icon, the clock activity has its own.
        assertTrue(entries.contains("icons/org.example.notes.png"));
        // The clock row has its own icon, so its pack drawable is exported under the activity name
        // rather than the package name.
        assertTrue(entries.contains("icons/org.example.clock.ClockActivity.png"));
        // org.example.gone was never installed, so the installed-only filter keeps its appfilter
        // item out of the export.
        assertFalse(entries.contains("icons/org.example.gone.Main.png"));
    }

    /**
     * Sets the index and flag as a saved theme would, checks that the screen opens showing them,
     * then chooses (None) and checks that Done empties the icon entries.
     */
    @Test
    public void reopenedScreenShowsTheSavedPackAndNoneClearsItsIcons() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        // Loads the entries first, so the later check that (None) clears them has something to
        // clear.
        IconPackLoader.loadIconPack(activity, installPack(), true);
        MainActivity.themeData.iconPackIndex = 1;
        MainActivity.themeData.iconPackInstalledOnly = true;
        open(activity, R.id.iconPackButton, IconPackFragment.class);
        Spinner packs = (Spinner) activity.findViewById(R.id.iconPackSpinner);
        assertEquals(1, packs.getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.installedOnlyCheckBox)).isChecked());

        packs.setSelection(0);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        assertEquals(0, MainActivity.themeData.iconPackIndex);
        assertTrue(MainActivity.themeData.iconEntries.isEmpty());
    }

    /**
     * Calls IconPackLoader directly with no activity and checks the entry tree that the appfilter
     * produces.
     */
    @Test
    public void appfilterItemsBecomeAppAndActivityEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo pack = installPack();
        // loadIconPack stores its result in the static MainActivity.themeData, and no activity is
        // started here to set it up.
        MainActivity.themeData = new ThemeSettings();
        IconPackLoader.loadIconPack(app, pack, false);

        List<IconPackLoader.IconEntry> entries = MainActivity.themeData.iconEntries;
        assertEquals(3, entries.size());
        // Entry 0 is notes: its drawable comes from the item's drawable attribute, and its
        // packageName is the pack that supplies the icon, not the app.
        IconPackLoader.ComponentIconEntry notes = (IconPackLoader.ComponentIconEntry) entries.get(0);
        assertEquals(NOTES, notes.name);
        assertEquals("notes", notes.drawableName);
        assertEquals(PACK, notes.packageName);
        assertTrue(notes.children.isEmpty());
        IconPackLoader.ComponentIconEntry clock = (IconPackLoader.ComponentIconEntry) entries.get(1);
        // The clock item has no drawable attribute, so the app-level entry has none. The derived
        // name goes on a child entry for the activity instead.
        assertNull(clock.drawableName);
        IconPackLoader.ComponentIconEntry clockActivity = (IconPackLoader.ComponentIconEntry) clock.children.get(0);
        assertEquals(CLOCK + ".ClockActivity", clockActivity.name);
        assertEquals("org_example_clock_org_example_clock_clockactivity", clockActivity.drawableName);
        // Without the installed-only filter, the gone entry stays even though that app is missing.
        assertEquals("org.example.gone", entries.get(2).name);

        IconPackLoader.loadIconPack(app, pack, true);
        // The same pack reloaded with installed-only drops gone: 3 entries become 2.
        assertEquals(2, MainActivity.themeData.iconEntries.size());
    }

    /**
     * Gives notes a pack icon and clock a cropped gallery image on the custom icons screen, then
     * checks that both are exported.
     */
    @Test
    public void customIconsFromThePackAndACroppedImageAreExported() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        open(activity, R.id.iconCustomButton, IconPickerFragment.class);
        selectPack(activity);

        // Source 0 is the pack; it opens a dialog listing the pack's icons.
        chooseSource(activity, NOTES, 0);
        ListView icons = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView);
        // (Current), then the drawable list's icons that the pack has.
        assertEquals(3, icons.getAdapter().getCount());
        // Position 1 is the first pack icon, right after (Current).
        icons.performItemClick(null, 1, 0);
        // Source 1 is the gallery, which starts the pick-and-crop flow that pickAndCrop completes.
        chooseSource(activity, CLOCK, 1);
        AppTestSupport.pickAndCrop(activity);
        Set<String> entries = doneAndExport(activity);
        assertTrue(entries.contains("icons/org.example.notes.png"));
        assertTrue(entries.contains("icons/org.example.clock.ClockActivity.png"));
    }

    /**
     * Loads the pack into themeData, sets both apps to Current (source 2), then checks that Cancel
     * brings back the entries as they were before the screen opened.
     */
    @Test
    public void currentDropsTheCustomIconsAndCancelRestoresThem() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        IconPackLoader.loadIconPack(activity, installPack(), true);
        open(activity, R.id.iconCustomButton, IconPickerFragment.class);
        chooseSource(activity, NOTES, 2);
        chooseSource(activity, CLOCK, 2);
        // Current for notes replaces its pack entry with one that is not a ComponentIconEntry.
        assertFalse(MainActivity.themeData.iconEntries.get(0) instanceof IconPackLoader.ComponentIconEntry);
        // Current for clock empties its children, which removes the ClockActivity icon.
        assertTrue(MainActivity.themeData.iconEntries.get(1).children.isEmpty());

        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        assertEquals("notes", ((IconPackLoader.ComponentIconEntry) MainActivity.themeData.iconEntries.get(0)).drawableName);
        // After Cancel, the clock activity child is back, with its name intact.
        assertEquals(CLOCK + ".ClockActivity", MainActivity.themeData.iconEntries.get(1).children.get(0).name);
    }

    /**
     * Saves a gallery icon for the clock activity with Done, reopens the screen and cancels. The
     * icon saved by the first Done must still be exported.
     */
    @Test
    public void cancelAfterReopeningKeepsAnActivityIconChosenBefore() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        open(activity, R.id.iconCustomButton, IconPickerFragment.class);
        chooseSource(activity, CLOCK, 1);
        AppTestSupport.pickAndCrop(activity);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.iconCustomButton).performClick();
        AppTestSupport.waitFor(activity, IconPickerFragment.class);
        activity.findViewById(R.id.cancelButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();

        Set<String> entries = AppTestSupport.entryNames(AppTestSupport.export(activity), null);
        assertTrue(entries.contains("icons/org.example.clock.ClockActivity.png"));
    }

    /**
     * Current for an app with no icon entry must not touch another app's entry.
     */
    @Test
    public void currentForAnAppWithoutEntryLeavesAnotherAppsIcon() throws Exception {
        MainActivity activity = notesPackIconAndMailWithoutEntry();
        chooseSource(activity, "org.example.mail", 2);
        Set<String> entries = doneAndExport(activity);
        assertTrue(entries.contains("icons/org.example.notes.png"));
    }

    /**
     * Same as above, but through the pack dialog's (Current) row at position 0 instead of the
     * Current source.
     */
    @Test
    public void packCurrentForAnAppWithoutEntryLeavesAnotherAppsIcon() throws Exception {
        MainActivity activity = notesPackIconAndMailWithoutEntry();
        chooseSource(activity, "org.example.mail", 0);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView)).performItemClick(null, 0, 0);
        Set<String> entries = doneAndExport(activity);
        assertTrue(entries.contains("icons/org.example.notes.png"));
    }

    /**
     * A pack whose resources hold no appfilter must show the cant_load_icon_pack message after
     * Done.
     */
    @Test
    public void packWithoutAppfilterShowsItsOwnMessage() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installBarePack();
        open(activity, R.id.iconPackButton, IconPackFragment.class);
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(1);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        assertEquals(activity.getString(R.string.cant_load_icon_pack), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * A saved index that is past the spinner's last item (2 here, with only (None) and one pack)
     * must open on (None) instead.
     */
    @Test
    public void savedPackIndexPastTheInstalledPacksOpensOnNone() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        // saved while a second pack was installed
        MainActivity.themeData.iconPackIndex = 2;
        open(activity, R.id.iconPackButton, IconPackFragment.class);
        // Runs pending looper work so any posted selection change happens before the position is
        // read.
        AppTestSupport.idle();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.iconPackSpinner)).getSelectedItemPosition());
    }

    /**
     * The folder icon source, fed a pack without a drawable list, must end in the pack error
     * dialog.
     */
    @Test
    public void folderIconFromAPackWithoutDrawableListShowsItsMessage() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installBarePack();
        chooseFolderIconPack(activity);
        // The icons are listed on a worker thread, so the test polls for up to ten seconds, idling
        // the looper on each pass.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            // Scans all shown dialogs, not just the latest one, because the error dialog may not
            // be the newest.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && "Can't load the icon pack data!\r\nPlease report us".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                    return;
        }
        // Reached only if no dialog with that message appeared before the deadline.
        fail("the pack's message did not show");
    }

    /**
     * Picks a pack icon as the custom folder icon and checks the state saved by Done.
     */
    @Test
    public void folderIconFromThePackBecomesTheCustomFolderIcon() throws Exception {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        chooseFolderIconPack(activity);
        ListView icons = null;
        // Polls until the worker thread has filled the icon list dialog, or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; icons == null && System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            icons = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView);
        }
        icons.performItemClick(null, 2, 0);
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);

        // The test expects themeData.offsetX to be 2 after this pick.
        assertEquals(2, MainActivity.themeData.offsetX);
        // Every pack icon resolves to R.drawable.current, so the saved file must match that raw
        // resource byte for byte.
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        FileUtils.copyStream(activity.getResources().openRawResource(R.drawable.current), icon);
        assertArrayEquals(icon.toByteArray(), Files.readAllBytes(MainActivity.themeData.fontFile.toPath()));
    }

    /**
     * Opens section 0 (the Icons menu), clicks one of its buttons and waits for the given screen
     * to show.
     */
    private static void open(MainActivity activity, int button, Class<? extends Fragment> screen) {
        AppTestSupport.openSection(activity, 0, IconsFragment.class);
        activity.findViewById(button).performClick();
        AppTestSupport.waitFor(activity, screen);
    }

    /** On the icon mask screen, takes the custom folder icon from the pack below (None), whose icons a worker thread lists. */
    private static void chooseFolderIconPack(MainActivity activity) {
        open(activity, R.id.iconMaskButton, IconsMaskFragment.class);
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(2);
        AppTestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /** Opens the custom icons screen, gives notes a pack icon, and installs mail, which has no entry. */
    private static MainActivity notesPackIconAndMailWithoutEntry() throws IOException {
        MainActivity activity = AppTestSupport.startEditing("Ocean Blue");
        installPack();
        // Mail is installed as a launcher app but is absent from the appfilter, so the pack gives
        // it no entry.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                install(packageManager, "org.example.mail", "MailActivity", "Mail", 0));
        open(activity, R.id.iconCustomButton, IconPickerFragment.class);
        selectPack(activity);
        chooseSource(activity, NOTES, 0);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView)).performItemClick(null, 1, 0);
        return activity;
    }

    /** Picks the pack below (None) on the custom icons screen and waits for its icons to be read. */
    private static void selectPack(MainActivity activity) {
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(1);
        // Runs the work posted by the selection before the one-second delay is advanced below.
        AppTestSupport.idle();
        // The pack is read a second after it is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses Done, goes back to the editor and returns the names of the exported theme's entries. */
    private static Set<String> doneAndExport(MainActivity activity) throws IOException {
        activity.findViewById(R.id.doneButton).performClick();
        AppTestSupport.waitFor(activity, IconsFragment.class);
        activity.findViewById(R.id.backButton).performClick();
        return AppTestSupport.entryNames(AppTestSupport.export(activity), null);
    }

    /** Clicks the app's row in the custom icons list and picks a source: pack, gallery or current. */
    private static void chooseSource(MainActivity activity, String packageName, int source) {
        // Finds the row by the package of its ResolveInfo, because the row order comes from the
        // package manager. The source index is then clicked in the dialog the row opens.
        ListView apps = (ListView) activity.findViewById(R.id.appsListView);
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName))
                apps.performItemClick(null, i, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Runs posted work so the dialog or screen the source opens exists before the caller goes
        // on.
        AppTestSupport.idle();
    }

    /** Installs a pack with neither an appfilter nor a drawable list: its resources are the app's own. */
    private static void installBarePack() {
        // Registers the package only under the ADW theme action, so it shows in the pack spinner
        // at position 1.
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), install(packageManager, "org.example.bare", "Theme", "Bare Icons", 0));
        // Lookups for the bare pack go to the app's own resources, which have neither of
        // PackResources' in-memory XML lists.
        ShadowPackageManager.resources.put("org.example.bare", app.getResources());
    }

    /**
     * Installs an icon pack answering two launchers' theme actions, and two apps with launcher
     * activities: notes without an icon of its own, clock with one. Returns the pack.
     */
    private static ApplicationInfo installPack() {
        // Registers one ResolveInfo under two theme actions, so the spinner's de-duplication can
        // be checked.
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ResolveInfo pack = install(packageManager, PACK, "Theme", "Sample Icons", 0);
        packageManager.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), pack);
        packageManager.addResolveInfoForIntent(new Intent("com.novalauncher.THEME"), pack);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Notes passes icon 0, so its row has no icon of its own; clock passes R.drawable.current.
        packageManager.addResolveInfoForIntent(launcher, install(packageManager, NOTES, "NotesActivity", "Notes", 0));
        packageManager.addResolveInfoForIntent(launcher, install(packageManager, CLOCK, "ClockActivity", "Clock", R.drawable.current));
        ShadowPackageManager.resources.put(PACK, new PackResources(app.getResources()));
        // Clock gets the app's resources so its own icon id can be loaded; notes is given none.
        ShadowPackageManager.resources.put(CLOCK, app.getResources());
        // The caller passes this ApplicationInfo to IconPackLoader.loadIconPack.
        return pack.activityInfo.applicationInfo;
    }

    /**
     * Registers a package in the shadow package manager and returns a ResolveInfo for one of its
     * activities. The caller still has to attach that ResolveInfo to an intent.
     */
    private static ResolveInfo install(ShadowPackageManager packageManager, String packageName, String activity, String label, int icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        // The ResolveInfo and the PackageInfo share one ApplicationInfo, so the label and package
        // match on both paths.
        resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
        resolveInfo.activityInfo.packageName = packageName;
        // For example, CLOCK and "ClockActivity" give "org.example.clock.ClockActivity", the same
        // class the appfilter component names.
        resolveInfo.activityInfo.name = packageName + "." + activity;
        resolveInfo.activityInfo.nonLocalizedLabel = label;
        resolveInfo.activityInfo.icon = icon;
        return resolveInfo;
    }

    /** The pack's resources: its appfilter and drawable lists, its icons drawn as the app's own bitmap. */
    private static class PackResources extends Resources {
        /**
         * getXml compares only against APPFILTER_ID; any other id returns the drawable list.
         */
        private static final int APPFILTER_ID = 0x7f7f0001, DRAWABLES_ID = 0x7f7f0002;

        PackResources(Resources app) {
            // Builds on the app's assets, metrics and configuration, so a drawable id from
            // getIdentifier opens the app's own image.
            super(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            // Only the names appfilter and drawable exist as xml; any other xml name gets 0.
            if (type.equals("xml"))
                return name.equals("appfilter") ? APPFILTER_ID : name.equals("drawable") ? DRAWABLES_ID : 0;
            // Any name in PACK_ICONS maps to the same app drawable, so every pack icon is one
            // bitmap.
            return type.equals("drawable") && PACK_ICONS.contains(name) ? R.drawable.current : 0;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            // A new parser on each call, so every getXml read starts at the top of the document.
            final XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(id == APPFILTER_ID ? APPFILTER
                        : "<resources><item drawable=\"notes\"/><item drawable=\"clock\"/><item drawable=\"absent\"/></resources>"));
            } catch (Exception e) {
                // getXml has no checked exceptions, so a setInput failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // Wraps the plain pull parser as an XmlResourceParser. close is answered with null,
            // and every other call is forwarded to the parser by reflection.
            return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                    (proxy, method, arguments) -> method.getName().equals("close") ? null : method.invoke(parser, arguments));
        }
    }
}
