/*
 * Holds the app's storage paths and its current selection state as plain instance fields. The
 * working folders all sit under one hidden folder in external storage, and construction only
 * builds File paths without creating any directories.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppStorage {
    /**
     * This flag is static and shared by every instance. When it is true, AppIntegrity skips its
     * network and hosts-file checks.
     */
    static boolean verified;

    File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+".VIVOThemeEditor");

    File tempDir = new File(baseDir,"temp");

    File wallpapersDir = new File(baseDir,"wallpapers");

    File themesDir = new File(baseDir,"themes");

    File dataDir = new File(baseDir,"data");

    File selectedThemeDir = new File(baseDir,"SelectedTheme");

    boolean applied = false;

    File selectedFile = null;

    String selectedName = "";

    /**
     * Read once when the object is constructed, so a later reassignment of
     * MainActivity.externalStorageDir does not reach this instance.
     */
    File outputDir = MainActivity.externalStorageDir;

    File inputDir = MainActivity.externalStorageDir;

    String currentThemeName = null;

    File currentFile =null;

    File defaultDir = null;




    File getCacheFolder(Context context){ return context.getCacheDir(); }
}
