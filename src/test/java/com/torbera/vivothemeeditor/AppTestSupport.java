/*
 * Shared helpers for the app's Robolectric tests, meant to be used in order. prepareDevice and
 * copyThemes set up storage, permissions and static state. start then creates MainActivity and
 * records each screen in screens. waitFor, idle and the click helpers move the app on until the
 * wanted fragment fills the container. answer and pickAndCrop reply to the activities MainActivity
 * starts for a result, using files written by image, and entryNames lets tests check what an
 * exported .itz holds.
 */
package com.torbera.vivothemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Gives the app what a device would under Robolectric: storage permission, a signature that is not
 * the expected certificate (as any build made here has), the sample expansion files and themes,
 * then drives the started app until a screen shows.
 */
final class AppTestSupport {

    /**
     * Relative to the working directory the tests run from, as is the stubs folder used below.
     */
    static final File SAMPLE_THEMES = new File("src/test/resources/themes");

    private AppTestSupport() {
    }

    static void prepareDevice(boolean withExpansionFiles) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Set on the package info that Robolectric keeps for the app, which its package manager
        // hands back when the app reads its own signatures.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00ff")};
        // Static app state is set again on every prepare, so nothing left by an earlier test
        // carries over, and verified starts false each time.
        MainActivity.externalStorageDir = Environment.getExternalStorageDirectory();
        AppStorage.verified = false;
        if (withExpansionFiles) {
            // The app's OBB folder under external storage; with false it stays empty, which sends
            // the app to its downloader.
            File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
            // The 1 in both names matches mainVersion and patchVersion.
            for (String name : new String[]{"main.1.com.torbera.vivothemeeditor.obb", "patch.1.com.torbera.vivothemeeditor.obb"})
                copy(new File("stubs", name), new File(obbFolder, name));
        }
    }

    /** Copies each .itz of the folder into the input folder, external storage. */
    static void copyThemes(File folder) throws IOException {
        // The folder must exist, because listFiles gives null otherwise; the extension is matched
        // in lower case, so Theme.ITZ is copied too.
        for (File theme : folder.listFiles())
            if (theme.getName().toLowerCase().endsWith(".itz"))
                copy(theme, new File(Environment.getExternalStorageDirectory(), theme.getName()));
    }

    static void copy(File source, File target) throws IOException {
        // Missing parent folders are made first, an existing target is overwritten, and both
        // streams are closed even when copying fails.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            FileUtils.copyStream(in, out);
        }
    }

    /** Starts MainActivity on a prepared device with the sample themes, and waits for the home screen. */
    static MainActivity startAtHome() throws IOException {
        prepareDevice(true);
        copyThemes(SAMPLE_THEMES);
        MainActivity activity = start();
        waitFor(activity, ThemeSelectFragment.class);
        return activity;
    }

    /** Screens reached since the last start, as "toolbar title (fragment class)". */
    static final List<String> screens = new ArrayList<>();

    /** Creates MainActivity, recording (and with -Dthemes printing) each screen it reaches. */
    static MainActivity start() {
        // controller.get gives the activity before onCreate, so the callback below is in place
        // before the first fragment is added; setup then runs the lifecycle through to resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity activity = controller.get();
        screens.clear();
        // false leaves child fragments out, so only fragments added to the activity's own manager
        // are recorded.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
                // onFragmentViewCreated follows the fragment's onCreateView, so the title read
                // here is the one that fragment has just set.
                String screen = title(activity) + " (" + fragment.getClass().getSimpleName() + ")";
                screens.add(screen);
                if (System.getProperty("themes") != null)
                    System.out.println("Screen: " + screen);
            }
        }, false);
        return controller.setup().get();
    }

    /** Starts at home, chooses the theme named by its title, and waits for the editor grid. */
    static MainActivity startEditing(String title) throws IOException {
        MainActivity activity = startAtHome();
        ListView themes = (ListView) activity.findViewById(R.id.themesList);
        // ThemesAdapter's ids equal its positions, so both are i. Every entry with a matching
        // title is clicked; if none matches, waitFor fails once its time runs out.
        for (int i = 0; i < ThemeBuilder.themesPreview.size(); i++)
            if (ThemeBuilder.themesPreview.get(i).getName().equals(title))
                themes.performItemClick(null, i, i);
        waitFor(activity, EditFragment.class);
        return activity;
    }

    /** Clicks a cell of the editor grid and waits for the screen it opens. */
    static <T extends Fragment> T openSection(MainActivity activity, int cell, Class<T> screen) {
        GridView grid = (GridView) waitFor(activity, EditFragment.class).getView().findViewById(R.id.grid);
        // The adapter builds the cell's view for the click, so the listener gets a view even when
        // the grid has laid none out for that cell.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        return waitFor(activity, screen);
    }

    /**
     * From the editor grid, opens Export and presses Finish with the name and folder it offers;
     * returns the written .itz once the done dialog shows.
     */
    static File export(MainActivity activity) {
        waitFor(activity, EditFragment.class);
        activity.findViewById(R.id.nextButton).performClick();
        waitFor(activity, ExportThemeFragment.class);
        activity.findViewById(R.id.finishButton).performClick();
        String done = activity.getString(R.string.theme_installed);
        // Polls for up to 60 seconds, idling between looks, because the export takes many idle
        // rounds before its dialog shows.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message is a CharSequence, so it is compared with contentEquals; the returned
            // path follows the export's naming and is not checked to exist.
            if (dialog != null && dialog.isShowing() && done.contentEquals(shadowOf(dialog).getMessage()))
                return new File(MainActivity.appSettings.outputDir, MainActivity.appSettings.selectedName + ".itz");
        }
        fail("the export did not finish");
        // Never reached, since fail throws; the return is only there for the compiler.
        return null;
    }

    /** The names of a zip's entries, or of the zip held in its entry {@code inner} when one is given. */
    static Set<String> entryNames(File zip, String inner) throws IOException {
        // A TreeSet keeps the names sorted, so results compare the same whatever order the zip
        // stores them in.
        Set<String> names = new TreeSet<>();
        try (ZipFile file = new ZipFile(zip)) {
            if (inner == null) {
                for (ZipEntry entry : Collections.list(file.entries()))
                    names.add(entry.getName());
                return names;
            }
            // The nested zip is read as a stream because ZipFile needs a file on disk; inner must
            // name an entry that exists.
            try (ZipInputStream in = new ZipInputStream(file.getInputStream(file.getEntry(inner)))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                    names.add(entry.getName());
            }
        }
        return names;
    }

    /** Writes a small PNG image to the file. */
    static File image(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 9 by 16 ARGB bitmap; PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the activity last started for a result as it would, with RESULT_OK. */
    static void answer(MainActivity activity, Intent result) {
        // getNext removes the request from the queue, so successive calls answer pending requests
        // in the order they were started.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /** Answers the started gallery pick with a PNG, then the started crop as uCrop does. */
    static void pickAndCrop(MainActivity activity) throws IOException {
        // peek leaves the request queued for answer to take.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(activity, new Intent().setData(Uri.fromFile(image(new File(activity.getCacheDir(), "picked.png")))));
        // The crop request only exists once the pick result has been handled. Its output Uri is
        // therefore read now, and a file is written there before the crop is answered.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        image(new File(output.getPath()));
        answer(activity, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    static Fragment current(MainActivity activity) {
        // Null when no fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    /** Lets the main looper and the app's worker threads run until a screen of the given type shows. */
    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) {
        Fragment shown = null;
        // Gives up after 30 seconds of wall time and fails with the last fragment seen, so the
        // message shows where the app stopped.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            Fragment fragment = current(activity);
            shown = fragment;
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        fail("no " + type.getSimpleName() + " shown; last screen: " + shown);
        return null;
    }

    static void idle() {
        // Runs the main looper, waits 20 ms so worker threads can post their results, then runs it
        // again to handle what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
