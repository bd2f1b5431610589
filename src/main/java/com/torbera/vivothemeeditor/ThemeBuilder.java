/*
 * Builds a packed theme file from the editor's current choices. buildTheme reads the option values
 * held in the shared MainActivity.themeData. It copies or renders files from a bundled
 * ZipResourceFile and from user images into the selected theme folder, repacks the system UI part,
 * then zips the whole folder into an .itz file in the output folder. Most numbered options follow
 * one pattern: 0 leaves a part alone, 1 clears it or uses a default, and a value n of 2 or more
 * takes item n−2 from a listing in the bundled archive. init resets the persisted store and the
 * shared MainActivity state, and between stages the build compares the app's signing certificate
 * with a fixed value.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.DisplayMetrics;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.SevenZip.SevenZip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

public class ThemeBuilder {
    /**
     * Preview list carried across init: it is read from the store before the store is wiped, then
     * written back, so it survives the reset.
     */
    static List<ThemeEntry> themesPreview;

    /**
     * Set by buildTheme from the hidden flag, wallpaper file, gravity, stroke width and tint mode,
     * and not read again in this class.
     */
    static boolean customized;

    static void init() {
        try {
            // Any failure while reading is swallowed, so themesPreview and the applied flag keep
            // whatever values they held before, which is null and the field default on a first
            // run.
            themesPreview = AppDataStore.getValue("General.themesPreviewList", "");
            MainActivity.appSettings.applied = AppDataStore.getBoolean("AppData.initilized", false);
        } catch (Exception e) {
        }
        // clearAll drops every stored key, so only the three values written back just below exist
        // after init.
        AppDataStore.clearAll();
        AppDataStore.putBoolean("AppData.initilized", MainActivity.appSettings.applied);
        AppDataStore.putObject("appData.defultDir", MainActivity.appSettings.inputDir);
        AppDataStore.putObject("General.themesPreviewList", themesPreview);

        // These paths come from the appSettings instance that is still in place, before the new
        // AppStorage is created below.
        FileUtils.prepareDirectory(new File(MainActivity.appSettings.baseDir, "packed theme"));
        FileUtils.prepareDirectory(MainActivity.appSettings.dataDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.selectedThemeDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.tempDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.wallpapersDir);
        MainActivity.themeData = new ThemeSettings();
        MainActivity.appSettings = new AppStorage();
        // The new AppStorage gets its input folder back from the store, and the output folder is
        // set to the same folder, so a built theme lands next to its sources.
        MainActivity.appSettings.inputDir = (File)AppDataStore.getObject("appData.defultDir", "", File.class);
        MainActivity.appSettings.outputDir = MainActivity.appSettings.inputDir;
    }

    void buildTheme(Context context, ZipResourceFile archive, Handler handler) throws IOException {
        // Each stage posts message code 2 with a localized status string as obj, and the handler
        // decides how to show it. The key stage posts no message of its own, so this first one
        // covers it.
        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.preparing_theme)));

        // inputDir is reloaded from the value stored by init. outputDir is not reloaded, and the
        // final archive goes to outputDir.
        MainActivity.appSettings.inputDir = (File)AppDataStore.getObject("appData.defultDir", "", File.class);

        if (!new File(MainActivity.appSettings.selectedThemeDir, "key").exists())
            MainActivity.themeData.dirty = true;

        // On a dirty build, any old key is removed first so that the archive's "key" entry
        // replaces it.
        if (MainActivity.themeData.dirty) {
            if (new File(MainActivity.appSettings.selectedThemeDir, "key").exists())
                FileUtils.deleteRecursively(new File(MainActivity.appSettings.selectedThemeDir, "key"));
            FileUtils.copyEntryToFile(archive, "key", new File(MainActivity.appSettings.selectedThemeDir, "key"));
        }

        // doFont is true when a bundled font is chosen (mode above 0), or when the bundled fonts
        // are off and title names an existing font file. doIcons is the negation of "everything
        // off", so it is true if visible is set, iconEntries is not empty, or any of alpha,
        // offsetX, width, paddingLeft, height or paddingTop is above 0. doStatusBar is true if any
        // of red, green or blue is above 0.
        boolean
                doFont = (MainActivity.themeData.enabled && MainActivity.themeData.mode > 0)
                || !MainActivity.themeData.enabled && MainActivity.themeData.title != "" && new File(MainActivity.themeData.title).exists(),

                doIcons = !(!MainActivity.themeData.visible && MainActivity.themeData.alpha <= 0
                        && MainActivity.themeData.offsetX <= 0 && (MainActivity.themeData.iconEntries.isEmpty())
                        && MainActivity.themeData.width <= 0 && MainActivity.themeData.paddingLeft <= 0
                        && MainActivity.themeData.height <= 0 && MainActivity.themeData.paddingTop <= 0),

                doStatusBar = !(MainActivity.themeData.red <= 0 && MainActivity.themeData.green <= 0
                        && MainActivity.themeData.blue <= 0);

        // customized is true if any one of the five fields is set, for example only gravity 1.
        customized = MainActivity.themeData.hidden || MainActivity.themeData.wallpaperFile != null
                || MainActivity.themeData.gravity > 0 || MainActivity.themeData.strokeWidth > 0
                || MainActivity.themeData.tintMode > 0;

        // Exit if the app is not signed with the expected certificate
        try {
            // toCharsString gives the hex text of the first signature of the running package. Both
            // sides are lowercased before comparing, so case never matters. A mismatch, or a
            // missing package entry, calls killProcess, which ends the process instead of
            // throwing, so no later stage runs and no archive is written.
            if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Process.killProcess(Process.myPid());
        }

        // The description is rewritten only on dirty builds. A clean build reuses the
        // description.xml left by an earlier build, which the font package later copies.
        if (MainActivity.themeData.dirty) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_description)));

            ThemeDescription.writeDefaultDescription();
        }

        // The same certificate comparison is repeated before the font stage, so the process can
        // end between any two groups of stages.
        try {
            if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Process.killProcess(Process.myPid());
        }

        // The font is written twice: once as fonts/font.ttf in the theme folder, and once inside a
        // temporary package that is zipped into a separate file named "font" in the same folder.
        if (doFont) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_fonts)));

            // The fonts folder is prepared before the copy so that font.ttf has a parent directory
            // to land in.
            FileUtils.prepareDirectory(new File(MainActivity.appSettings.selectedThemeDir, "fonts"));

            if (MainActivity.themeData.enabled) {
                // mode 1 copies the bundled default font entry. A mode n of 2 or more copies entry
                // n−2 of the "fonts/" listing, so mode 3 picks the second font. When enabled is
                // false, the user's file at the title path is copied instead.
                if (MainActivity.themeData.mode == 1)
                    FileUtils.copyEntryToFile(archive, "default_font.ttf", new File(new File(MainActivity.appSettings.selectedThemeDir, "fonts"), "font.ttf"));
                else if (MainActivity.themeData.mode > 1)
                    FileUtils.copyEntry(archive, archive.getEntriesAt("fonts/").get(MainActivity.themeData.mode - 2), new File(new File(MainActivity.appSettings.selectedThemeDir, "fonts"), "font.ttf"));
            } else
                FileUtils.copyFile(new File(MainActivity.themeData.title), new File(new File(MainActivity.appSettings.selectedThemeDir, "fonts"), "font.ttf"));


            // The temporary package has the layout NewFont/fonts/font.ttf with key and
            // description.xml beside the fonts folder. It is the same source selection as above,
            // repeated for this copy.
            File newFontDir = new File(new File(MainActivity.appSettings.tempDir, "font"), "NewFont");
            File fontsDir = new File(newFontDir, "fonts");
            if (MainActivity.themeData.enabled) {
                if (MainActivity.themeData.mode == 1)
                    FileUtils.copyEntryToFile(archive, "default_font.ttf", new File(fontsDir, "font.ttf"));
                else if (MainActivity.themeData.mode > 1)
                    FileUtils.copyEntry(archive, archive.getEntriesAt("fonts/").get(MainActivity.themeData.mode - 2), new File(fontsDir, "font.ttf"));
            } else
                FileUtils.copyFile(new File(MainActivity.themeData.title), new File(fontsDir, "font.ttf"));
            FileUtils.copyFile(new File(MainActivity.appSettings.selectedThemeDir, "key"), new File(newFontDir, "key"));
            FileUtils.copyFile(new File(MainActivity.appSettings.selectedThemeDir, "description.xml"), new File(newFontDir, "description.xml"));
            // The package is zipped into a single file named "font" in the theme folder. The
            // temporary folder is then removed, so nothing of it is left in tempDir.
            ArchiveUtil.zipFolder(newFontDir, new File(MainActivity.appSettings.selectedThemeDir, "font"));
            FileUtils.deleteRecursively(newFontDir);
        }

        if (doIcons) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_apps_icons)));

            // launcherOut receives the icon mask and folder images. iconsOut receives per-app
            // icons and the dynamic icon folders. Both are created when missing, because later
            // copies write straight into them.
            File launcherOut = new File(MainActivity.appSettings.selectedThemeDir, "launcher");
            File iconsOut = new File(MainActivity.appSettings.selectedThemeDir, "icons");

            if (!launcherOut.exists())
                FileUtils.ensureDirectory(launcherOut);
            if (!iconsOut.exists())
                FileUtils.ensureDirectory(iconsOut);

            // With shadow set, the launcher mask files and the folder icon files are both removed
            // here, before the alpha and offsetX stages below may copy new ones in.
            if (MainActivity.themeData.shadow) {
                FileUtils.prepareDirectory(iconsOut);
                final String[] templist = new String[]{
                        "icon_bg_one.png",
                        "icon_bg_two.png",
                        "icon_bg_three.png",
                        "icon_bg_four.png",
                        "icon_bg_five.png",
                        "icon_bg_six.png",
                        "icon_bg_seven.png",
                        "icon_border.png",
                        "icon_cover.png",
                        "icon_mask.png"
                };
                try {
                    // If launcherOut cannot be listed, listFiles returns null, and the exception
                    // raised by the loop is swallowed by the catch, so the clean-up step is
                    // skipped and the build goes on.
                    for (File file : launcherOut.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // A file matches if its name is one of the ten fixed names, or if it
                            // starts with "icon_bg_" and ends in ".png" in any letter case. For
                            // example, "icon_bg_eight.PNG" matches, while "icon_bg_one.jpg" does
                            // not.
                            return Arrays.asList(templist).contains(file.getName()) || file.getName().startsWith("icon_bg_") && file.getName().toLowerCase().endsWith(".png");
                        }
                    }))
                        FileUtils.deleteRecursively(file);
                } catch (Exception e) {
                }

                final String[] folderList = new String[]{
                        "folder_icon.png",
                        "app_folder_icon.png"
                };
                try {
                    for (File file : launcherOut.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // A file matches if it is one of the two folder images, or if it is a
                            // cover image with the folder_icon_cover_ prefix and a .png ending in
                            // any letter case.
                            return Arrays.asList(folderList).contains(file.getName()) || file.getName().startsWith("folder_icon_cover_") && file.getName().toLowerCase().endsWith(".png");
                        }
                    }))
                        FileUtils.deleteRecursively(file);
                } catch (Exception e) {
                }
            }

            // These two listings of the bundled archive are the indexed choices for alpha and
            // offsetX. Entry n−2 names a subfolder whose files are then listed on their own.
            List<ZipResourceFile.ZipEntryRO>
                    masks = archive.getEntriesAt("icons_masks"),
                    folderMasks = archive.getEntriesAt("folder_masks");

            // This stage runs only for a mask choice (alpha) or a folder choice (offsetX). A value
            // of 1 in either one only deletes the current files, and copies nothing new in.
            if (MainActivity.themeData.alpha > 0 || MainActivity.themeData.offsetX > 0) {

                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_icons_mask)));

                if (MainActivity.themeData.alpha > 0) {

                    final String[] templist = new String[]{
                            "icon_bg_one.png",
                            "icon_bg_two.png",
                            "icon_bg_three.png",
                            "icon_bg_four.png",
                            "icon_bg_five.png",
                            "icon_bg_six.png",
                            "icon_bg_seven.png",
                            "icon_border.png",
                            "icon_cover.png",
                            "icon_mask.png"
                    };
                    try {
                        for (File file : launcherOut.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return Arrays.asList(templist).contains(file.getName()) || file.getName().startsWith("icon_bg_") && file.getName().toLowerCase().endsWith(".png");
                            }
                        }))
                            FileUtils.deleteRecursively(file);
                    } catch (Exception e) {
                    }

                    // For alpha n ≥ 2, the files of mask set n−2 are copied flat into launcherOut
                    // under their base names. For example, an entry ending in
                    // "/round/icon_mask.png" becomes launcherOut/icon_mask.png. Files ending in
                    // Preview.png or icon_folder.png are left out.
                    if (MainActivity.themeData.alpha > 1)
                        for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(masks.get(MainActivity.themeData.alpha - 2).mFileName))
                            if (!entry.mFileName.endsWith("Preview.png") && !entry.mFileName.endsWith("icon_folder.png"))
                                FileUtils.copyEntry(archive, entry, new File(launcherOut, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1, entry.mFileName.length())));

                }

                if (MainActivity.themeData.offsetX > 0) {

                    final String[] templist = new String[]{
                            "folder_icon.png",
                            "app_folder_icon.png"
                    };
                    try {
                        for (File file : launcherOut.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                // The same folder image filter as in the shadow step, applied here
                                // because a new folder choice replaces the old images.
                                return Arrays.asList(templist).contains(file.getName()) || file.getName().startsWith("folder_icon_cover_") && file.getName().toLowerCase().endsWith(".png");
                            }
                        }))
                            FileUtils.deleteRecursively(file);
                    } catch (Exception e) {
                    }

                    // With offsetX 2, fontFile is used as the image for both folder icons. It is
                    // deleted only once the theme is written, so a build that fails after this
                    // stage can be run again.
                    if (MainActivity.themeData.offsetX == 2) {

                        // copyFile throws if fontFile is missing, and since this call is outside
                        // any try, the exception ends the build.
                        FileUtils.copyFile(MainActivity.themeData.fontFile, new File(launcherOut, "app_folder_icon.png"));
                        FileUtils.copyFile(MainActivity.themeData.fontFile, new File(launcherOut, "folder_icon.png"));
                    }

                    // For offsetX n > 2, folder set n−2 is copied flat into launcherOut under the
                    // base names of its entries.
                    if (MainActivity.themeData.offsetX > 2)
                        for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(folderMasks.get(MainActivity.themeData.offsetX - 2).mFileName))
                            FileUtils.copyEntry(archive, entry, new File(launcherOut, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1, entry.mFileName.length())));

                }
            }

            // Each of width, paddingLeft and height picks one app's dynamic icon: 1 leaves a
            // prepared empty folder under iconsOut/dynamic_icon, and n ≥ 2 fills it from item n−2
            // of its bundled listing. paddingTop only lets this stage start, and no branch below
            // reads it.
            if (MainActivity.themeData.width > 0 || MainActivity.themeData.paddingLeft > 0 || MainActivity.themeData.height > 0 || MainActivity.themeData.paddingTop > 0) {

                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_dynamic_icons)));

                File temp, dynamic;
                // width selects the calendar icon from "dynamic_icons/calendar". For example,
                // width 2 uses the first set in that listing.
                if (MainActivity.themeData.width > 0) {
                    temp = new File(iconsOut, "dynamic_icon");
                    dynamic = new File(temp, "com.bbk.calendar");
                    FileUtils.prepareDirectory(dynamic);
                    if (MainActivity.themeData.width > 1) {
                        // The set is found in two steps: the listing gives entry width−2, whose
                        // mFileName is listed again to get the set's files, which are copied flat
                        // by base name.
                        for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(archive.getEntriesAt("dynamic_icons/calendar").get(MainActivity.themeData.width - 2).mFileName))
                            FileUtils.copyEntry(archive, entry, new File(dynamic, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1, entry.mFileName.length())));
                        // When the set ships a res.zip, it is unzipped into the folder, then
                        // removed. This leaves only the unpacked files.
                        if (new File(dynamic, "res.zip").exists()) {
                            ArchiveUtil.unzipFile(new File(dynamic, "res.zip"), dynamic);
                            FileUtils.deleteRecursively(new File(dynamic, "res.zip"));
                        }
                    }
                }

                // paddingLeft selects the clock icon from "dynamic_icons/clock", with no res.zip
                // step.
                if (MainActivity.themeData.paddingLeft > 0) {
                    temp = new File(iconsOut, "dynamic_icon");
                    dynamic = new File(temp, "com.android.BBKClock");
                    FileUtils.prepareDirectory(dynamic);
                    if (MainActivity.themeData.paddingLeft > 1)
                        for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(archive.getEntriesAt("dynamic_icons/clock").get(MainActivity.themeData.paddingLeft - 2).mFileName))
                            FileUtils.copyEntry(archive, entry, new File(dynamic, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1, entry.mFileName.length())));
                }

                // height selects the weather icon from "dynamic_icons/weather", using the same
                // two-step lookup and flat copy.
                if (MainActivity.themeData.height > 0) {
                    temp = new File(iconsOut, "dynamic_icon");
                    dynamic = new File(temp, "com.vivo.weather");
                    FileUtils.prepareDirectory(dynamic);
                    if (MainActivity.themeData.height > 1)
                        for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(archive.getEntriesAt("dynamic_icons/weather").get(MainActivity.themeData.height - 2).mFileName))
                            FileUtils.copyEntry(archive, entry, new File(dynamic, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1, entry.mFileName.length())));
                }
            }

            // Each selected icon-pack entry writes icons named after packages and activities into
            // iconsOut. The try sits inside the loop, so a failure on one entry skips the rest of
            // that entry but lets the next entries run.
            if (!MainActivity.themeData.iconEntries.isEmpty()) {
                for (IconPackLoader.IconEntry packlist : MainActivity.themeData.iconEntries) {
                    try {
                        // Only component and file entries get an icon for the package itself.
                        // Other entry kinds go straight to their children.
                        if (packlist instanceof IconPackLoader.ComponentIconEntry || packlist instanceof IconPackLoader.FileIconEntry) {
                            Bitmap getPackIcon = IconPackLoader.getPackageBitmap(context, packlist.name);
                            // A file is written only when the bitmap exists and the full target
                            // path is under 200 characters, so long names are silently skipped.
                            // The package icon is saved at its own size, at scale 1.0.
                            if (getPackIcon != null && new File(iconsOut, packlist.name + ".png").getAbsolutePath().length() < 200)
                                FileUtils.saveScaledBitmap(getPackIcon, new File(iconsOut, packlist.name + ".png"), 1.0F, Bitmap.CompressFormat.PNG);
                        }

                        for (IconPackLoader.IconEntry entry : packlist.children) {
                            // One activity class, named in the check, never gets an icon file,
                            // whatever the pack holds.
                            if (!entry.name.equalsIgnoreCase("com.google.android.apps.docs.app.NewMainProxyActivity")) {
                                Bitmap getIcon = IconPackLoader.getActivityBitmap(context, packlist.name, entry.name);
                                // Activity icons are scaled to exactly 192×192 before saving,
                                // unlike package icons.
                                if (getIcon != null && new File(iconsOut, entry.name + ".png").getAbsolutePath().length() < 200)
                                    FileUtils.saveScaledBitmap(Bitmap.createScaledBitmap(getIcon, 192, 192, true), new File(iconsOut, entry.name + ".png"), 1.0F, Bitmap.CompressFormat.PNG);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // visible writes textSize as both the width and the height in launcher/iconsize.xml.
            // It merges into an existing file, or creates a new one.
            if (MainActivity.themeData.visible) {

                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_icons_extra)));

                File xml = new File(launcherOut, "iconsize.xml");
                if (!xml.getParentFile().exists())
                    FileUtils.prepareDirectory(xml.getParentFile());
                // The old file is renamed to old_iconsize.xml by copy-then-delete, then read back
                // line by line while a new file is written over the original path. The copy is
                // removed at the end.
                if (xml.exists()) {
                    File xml_copy = new File(launcherOut, "old_iconsize.xml");
                    FileUtils.copyFile(xml, xml_copy);
                    if (xml.exists())
                        FileUtils.deleteRecursively(xml);
                    FileInputStream file = new FileInputStream(new File(launcherOut, "old_iconsize.xml"));
                    FileOutputStream output = new FileOutputStream(xml);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));

                    bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    bw.newLine();
                    bw.write("<ICONSIZE>");
                    bw.newLine();
                    // width and height both take textSize. For example, textSize 120 writes
                    // <width>120</width> and <height>120</height>.
                    bw.write("\t<width>" + String.valueOf(MainActivity.themeData.textSize) + "</width>");
                    bw.newLine();
                    bw.write("\t<height>" + String.valueOf(MainActivity.themeData.textSize) + "</height>");
                    bw.newLine();

                    // Keep the remaining entries of the old file
                    BufferedReader reader = new BufferedReader(new InputStreamReader(file));
                    // templist holds one line of the old file at a time. readLine returns null at
                    // the end of the file, which ends the loop.
                    String templist = reader.readLine();
                    while (templist != null) {
                        // Lines holding the XML declaration, either ICONSIZE tag, or the old width
                        // or height are dropped, because fresh ones are written above and below.
                        // For example, an old file with <width>96</width> and <foo>1</foo> keeps
                        // only the <foo> line.
                        if (!templist.contains("xml version=") && !templist.contains("ICONSIZE>") && !templist.contains("<width>") && !templist.contains("<height>")) {
                            bw.write(templist);
                            bw.newLine();
                        }
                        templist = reader.readLine();
                    }
                    reader.close();

                    bw.write("</ICONSIZE>");
                    bw.close();
                    output.close();
                    FileUtils.deleteRecursively(xml_copy);
                } else {
                    try {
                        FileOutputStream output = new FileOutputStream(xml);
                        BufferedWriter bw_ = new BufferedWriter(new OutputStreamWriter(output));
                        bw_.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        bw_.newLine();
                        bw_.write("<ICONSIZE>");
                        bw_.newLine();
                        bw_.write("\t<width>" + String.valueOf(MainActivity.themeData.textSize) + "</width>");
                        bw_.newLine();
                        bw_.write("\t<height>" + String.valueOf(MainActivity.themeData.textSize) + "</height>");
                        bw_.newLine();
                        bw_.write("</ICONSIZE>");
                        bw_.close();
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (doStatusBar) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_sbar)));

            // If extraction yields no folder, for example when the theme has no system UI file, an
            // empty folder is created so that the later writes have a target.
            new SevenZip().extract(new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui"), new File(MainActivity.appSettings.dataDir, "systemui"));
            if (!new File(MainActivity.appSettings.dataDir, "systemui").exists())
                FileUtils.ensureDirectory(new File(MainActivity.appSettings.dataDir, "systemui"));

            // These are the indexed choices for red (battery), green (signal) and blue (wifi).
            // Each entry names a folder of icons.
            List<ZipResourceFile.ZipEntryRO>
                    battery = archive.getEntriesAt("status_bar/battery"),
                    signal = archive.getEntriesAt("status_bar/signal"),
                    wifi = archive.getEntriesAt("status_bar/wifi");

            if (MainActivity.themeData.red > 0) {


                // Files with the battery name prefix are deleted. If listFiles returns null here,
                // nothing catches the exception, so the build ends.
                if (new File(MainActivity.appSettings.dataDir, "systemui").exists())
                    for (File file : new File(MainActivity.appSettings.dataDir, "systemui").listFiles())
                        if (file.getName().startsWith("vivo_battery_"))
                            FileUtils.deleteRecursively(file);

                if (MainActivity.themeData.red > 1) {
                    File systemUiOut = new File(MainActivity.appSettings.dataDir, "systemui");
                    String name = battery.get(MainActivity.themeData.red - 2).mFileName;
                    for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(name)) {
                        if (!entry.mFileName.endsWith(File.separator)) {
                            // The name keeps its leading separator, and File still resolves it
                            // inside systemUiOut. The bitmap is loaded again by set name plus base name,
                            // so the set name must end in a separator.
                            File iconFile = new File(systemUiOut, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator)));
                            // A set that fails to save one icon prints the error and goes on with
                            // the next. A bitmap that fails to load is passed on as it is.
                            Bitmap src = FileUtils.loadBitmap(archive, name + entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1));
                            try {
                                FileUtils.saveScaledBitmap(src, iconFile, 1.0F, Bitmap.CompressFormat.PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (MainActivity.themeData.green > 0) {

                // The signal prefix does not match the wifi icon names, which begin differently,
                // so this clears only the cellular signal icons.
                if (new File(MainActivity.appSettings.dataDir, "systemui").exists())
                    for (File file : new File(MainActivity.appSettings.dataDir, "systemui").listFiles())
                        if (file.getName().startsWith("vivo_signal"))
                            FileUtils.deleteRecursively(file);

                if (MainActivity.themeData.green > 1) {
                    File systemUiOut = new File(MainActivity.appSettings.dataDir, "systemui");
                    String name = signal.get(MainActivity.themeData.green - 2).mFileName;
                    for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(name)) {
                        if (!entry.mFileName.endsWith(File.separator)) {
                            // The same path mapping as for the battery, applied to the chosen
                            // signal set.
                            File iconFile = new File(systemUiOut, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator)));
                            Bitmap src = FileUtils.loadBitmap(archive, name + entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1));
                            try {
                                FileUtils.saveScaledBitmap(src, iconFile, 1.0F, Bitmap.CompressFormat.PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (MainActivity.themeData.blue > 0) {

                if (new File(MainActivity.appSettings.dataDir, "systemui").exists())
                    for (File file : new File(MainActivity.appSettings.dataDir, "systemui").listFiles())
                        if (file.getName().startsWith("vivo_wifi_signal"))
                            FileUtils.deleteRecursively(file);

                if (MainActivity.themeData.blue > 1) {
                    File systemUiOut = new File(MainActivity.appSettings.dataDir, "systemui");
                    String name = wifi.get(MainActivity.themeData.blue - 2).mFileName;
                    for (ZipResourceFile.ZipEntryRO entry : archive.getEntriesAt(name)) {
                        if (!entry.mFileName.endsWith(File.separator)) {
                            // The same path mapping as for the battery, applied to the chosen wifi
                            // set.
                            File iconFile = new File(systemUiOut, entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator)));
                            Bitmap src = FileUtils.loadBitmap(archive, name + entry.mFileName.substring(entry.mFileName.lastIndexOf(File.separator) + 1));
                            try {
                                FileUtils.saveScaledBitmap(src, iconFile, 1.0F, Bitmap.CompressFormat.PNG);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The notification panel background is the user image scaled to the full screen size and
        // saved as a PNG in the system UI folder.
        if (MainActivity.themeData.imageFile != null && MainActivity.themeData.imageFile.exists()) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_notifications_panel_bg)));
            // 720×1280 is used only if the API 17+ size lookup throws NoSuchMethodError. The
            // context must be a MainActivity, since it is cast to reach the window manager.
            int width = 720;
            int height = 1280;

            // getRealSize gives the whole display, including system bars. getMetrics on older
            // systems may report a smaller usable area.
            if (Build.VERSION.SDK_INT >= 17) {
                Point realSize = new Point();
                try {
                    ((MainActivity) context).getWindowManager().getDefaultDisplay().getRealSize(realSize);
                    width = realSize.x;
                    height = realSize.y;
                } catch (NoSuchMethodError e) {
                }
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }

            // The status bar stage may have been skipped, so the system UI files are unpacked here
            // if they are not present yet.
            if (!new File(MainActivity.appSettings.dataDir, "systemui").exists())
                new SevenZip().extract(new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui"), new File(MainActivity.appSettings.dataDir, "systemui"));

            try {
                // The aspect ratio is not kept: the image is stretched to exactly width×height.
                FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.imageFile.getAbsolutePath()), width, height, true), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_statusbar_blur_bg.png"), Bitmap.CompressFormat.PNG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // After these two checks, later stages can write into dataDir/systemui even when no
        // earlier stage touched it.
        if (!(new File(MainActivity.appSettings.dataDir, "systemui")).exists())
            new SevenZip().extract(new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui"),
                    new File(MainActivity.appSettings.dataDir, "systemui"));

        if (!(new File(MainActivity.appSettings.dataDir, "systemui")).exists())
            FileUtils.prepareDirectory(new File(MainActivity.appSettings.dataDir, "systemui"));

        // "(Current)" leaves a shortcut as it is. "(Stock)" only deletes its generated icons. Any
        // other label is an archive path to an icon that is tinted and saved.
        for (ThemeItem shortcuts : MainActivity.themeData.themeDefaults.getShortcuts()) {
            if (!shortcuts.getLabel().equals("(Current)")) {

                // This progress message is posted once for each shortcut that is changed.
                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_shortcuts_panel)));

                try {
                    // Deletes every switcher image whose name contains the shortcut's name. A
                    // listing failure is swallowed, and the stage goes on.
                    for (File file : new File(MainActivity.appSettings.dataDir, "systemui").listFiles())
                        if (file.getName().contains("vivo_upslide_switcher_") && file.getName().contains(shortcuts.getName()))
                            FileUtils.deleteRecursively(file);
                } catch (Exception e) {
                }

                // The path picks a fixed file name for the seven special actions, each tinted with
                // the accent color. Any other shortcut gets three files: _off tinted with the text
                // color, and _on and _ing tinted with the accent color.
                if (!shortcuts.getLabel().equals("(Stock)"))
                    if (shortcuts.getPath().equalsIgnoreCase("Order"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_order.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("Power Off"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_power_off.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("Reboot"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_reboot.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("Smart Shot"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_smartshot.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("Speed UP"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_speed_up.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("SPS"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_sps.png"), 1.0F, Bitmap.CompressFormat.PNG);
                    else if (shortcuts.getPath().equalsIgnoreCase("We Chat"))
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_wechat_scan.png"), 1.0F, Bitmap.CompressFormat.PNG);

                    else {
                        // For example, a shortcut named "torch" writes the switcher files
                        // torch_off.png, torch_on.png and torch_ing.png, all from the same source
                        // icon.
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getTextColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_" + shortcuts.getName() + "_off.png"), 1.0F, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_" + shortcuts.getName() + "_on.png"), 1.0F, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(ThemeDefaults.tintDarkPixels(FileUtils.loadBitmap(archive, shortcuts.getLabel()), shortcuts.getAccentColor()), new File(new File(MainActivity.appSettings.dataDir, "systemui"), "vivo_upslide_switcher_" + shortcuts.getName() + "_ing.png"), 1.0F, Bitmap.CompressFormat.PNG);

                    }
            }
        }

        // The home wallpaper is scaled to the screen size and always saved as
        // default_wallpaper.jpg. Both the old .jpg and the old .png are removed first, so only one
        // wallpaper file is left.
        if (MainActivity.themeData.backgroundFile != null && MainActivity.themeData.backgroundFile.exists()) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_wallpaper)));

            // 1080×1920 applies only when the API 17+ lookup throws NoSuchMethodError. This
            // default is larger than the one used for the panel background.
            int width = 1080;
            int height = 1920;

            if (Build.VERSION.SDK_INT >= 17) {
                Point realSize = new Point();
                try {
                    ((MainActivity) context).getWindowManager().getDefaultDisplay().getRealSize(realSize);
                    width = realSize.x;
                    height = realSize.y;
                } catch (NoSuchMethodError e) {
                }
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }

            try {
                File wallpaper = new File(MainActivity.appSettings.selectedThemeDir, "wallpaper");

                if (new File(wallpaper, "default_wallpaper.jpg").exists())
                    FileUtils.deleteRecursively(new File(wallpaper, "default_wallpaper.jpg"));
                if (new File(wallpaper, "default_wallpaper.png").exists())
                    FileUtils.deleteRecursively(new File(wallpaper, "default_wallpaper.png"));

                FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.backgroundFile.getAbsolutePath()), width, height, true), new File(wallpaper, "default_wallpaper.jpg"), Bitmap.CompressFormat.JPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The lock wallpaper is copied byte for byte, not scaled or re-encoded, under a .jpg name,
        // after both older variants are deleted.
        if (MainActivity.themeData.previewFile != null && MainActivity.themeData.previewFile.exists()) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_lockScreen)));

            try {
                File wallpaper = new File(MainActivity.appSettings.selectedThemeDir, "wallpaper");

                if (new File(wallpaper, "default_lock_wallpaper.jpg").exists())
                    FileUtils.deleteRecursively(new File(wallpaper, "default_lock_wallpaper.jpg"));
                if (new File(wallpaper, "default_lock_wallpaper.png").exists())
                    FileUtils.deleteRecursively(new File(wallpaper, "default_lock_wallpaper.png"));

                FileUtils.copyFile(MainActivity.themeData.previewFile, new File(wallpaper, "default_lock_wallpaper.jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_preview)));

        // The lockscreen preview is slot 0 of the lockscreen previews. It is scaled to a fixed
        // 1080×1920 JPEG.
        if (MainActivity.themeData.iconStyle.lockscreenFile != null && MainActivity.themeData.iconStyle.lockscreenFile.exists() && MainActivity.themeData.iconStyle.lockscreenFile.canRead()) {
            try {
                FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.iconStyle.lockscreenFile.getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appSettings.selectedThemeDir, "preview"), "preview_lockscreen_0.jpg"), Bitmap.CompressFormat.JPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // fileLists and directoryNames are parallel arrays, so entry i of one pairs with entry i
        // of the other. Reordering one without the other would save previews under the wrong
        // names.
        List<File>[] fileLists = new List[]{
                MainActivity.themeData.iconStyle.settingsFiles,
                MainActivity.themeData.iconStyle.lockscreenFiles,
                MainActivity.themeData.iconStyle.launcherFiles,
                MainActivity.themeData.iconStyle.contactFiles
        };

        String[] directoryNames = new String[]{
                "settings",
                "lockscreen",
                "launcher",
                "contact"
        };

        // The clean-up runs only when some preview source is set. It then removes every file in
        // the preview folder whose name does not start with "preview_". Older preview_ files stay
        // and are overwritten by index, so a shorter list leaves higher-numbered old files behind.
        if (!(MainActivity.themeData.iconStyle.lockscreenFile == null &&
                (MainActivity.themeData.iconStyle.contactFiles == null || MainActivity.themeData.iconStyle.contactFiles.size() <= 0) &&
                (MainActivity.themeData.iconStyle.settingsFiles == null || MainActivity.themeData.iconStyle.settingsFiles.size() <= 0) &&
                (MainActivity.themeData.iconStyle.launcherFiles == null || MainActivity.themeData.iconStyle.launcherFiles.size() <= 0) &&
                (MainActivity.themeData.iconStyle.lockscreenFiles == null || MainActivity.themeData.iconStyle.lockscreenFiles.size() <= 0)))
            for (File file : new File(MainActivity.appSettings.selectedThemeDir, "preview").listFiles())
                if (!file.getName().startsWith("preview_"))
                    FileUtils.deleteRecursively(file);

        // Null lists are skipped by the inner loop's condition. Unreadable or missing files keep
        // their index, which leaves a gap in the numbering.
        for (int i = 0; i < fileLists.length; i++) {
            for (int j = 0; fileLists[i] != null && j < fileLists[i].size(); j++) {
                if (fileLists[i].get(j).exists() && fileLists[i].get(j).canRead())
                    if (!directoryNames[i].equals("lockscreen")) {
                        try {
                            // Files are named preview_<folder>_<j>.jpg. For example, two launcher
                            // images give preview_launcher_0.jpg and preview_launcher_1.jpg.
                            FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(fileLists[i].get(j).getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appSettings.selectedThemeDir, "preview"), "preview_" + directoryNames[i] + "_" + j + ".jpg"), Bitmap.CompressFormat.JPEG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Index 0 is taken by the lockscreen preview image
                        try {
                            // For example, two lockscreen images give preview_lockscreen_1.jpg and
                            // preview_lockscreen_2.jpg.
                            FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(fileLists[i].get(j).getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appSettings.selectedThemeDir, "preview"), "preview_" + directoryNames[i] + "_" + Integer.toString(j + 1) + ".jpg"), Bitmap.CompressFormat.JPEG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
            }
        }

        // The same certificate comparison, run before the system UI archive is rebuilt.
        try {
            if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Process.killProcess(Process.myPid());
        }

        // The old system UI archive is deleted before zipping, so the new archive replaces it and
        // is not mixed with its content.
        if (new File(MainActivity.appSettings.dataDir, "systemui").exists()) {

            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_systemui)));

            if (new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui").exists())
                FileUtils.deleteRecursively(new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui"));
            ArchiveUtil.zipFolder(new File(MainActivity.appSettings.dataDir, "systemui"), new File(MainActivity.appSettings.selectedThemeDir, "com.android.systemui"));
        }

        try {
            // This is the last certificate comparison, run just before the final archive is
            // written.
            if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase())) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Process.killProcess(Process.myPid());
        }

        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_theme)));

        // The whole theme folder, including the font package and the system UI archive built
        // above, is zipped to outputDir/<selectedName>.itz.
        ArchiveUtil.zipFolder(MainActivity.appSettings.selectedThemeDir, new File(MainActivity.appSettings.outputDir + File.separator + MainActivity.appSettings.selectedName + ".itz"));
        // fontFile is removed only here, after the archive is written, so it stays in place if any
        // earlier step throws.
        if (MainActivity.themeData.offsetX == 2)
            FileUtils.deleteRecursively(MainActivity.themeData.fontFile);

    }
}
