/*
 * Prepares app storage and builds the list of themes shown after loading. initialize checks the
 * expansion file, clears the working directories under baseDir while keeping themesDir, then calls
 * loadThemePreviews and finally sets appSettings.applied. loadThemePreviews syncs themesDir with
 * the .itz archives in the input folder, extracting new ones and deleting extractions whose
 * archive is gone. It then reads each extracted theme's title and preview image into
 * ThemeBuilder.themesPreview and saves that list to AppDataStore. Progress text goes to
 * resultHandler as what 0 messages with a string obj.
 */
package com.torbera.vivothemeeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.crashlytics.android.Crashlytics;
import com.torbera.vivothemeeditor.Expansion.ExpansionFileInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeLoader {

    /**
     * Runs entirely on the caller's thread; any exception propagates to the caller, and applied is
     * set only when every earlier step returned normally.
     */
    static void initialize(final Context context, final FragmentActivity activity, Handler resultHandler) throws Exception {
        AppIntegrity.verifySignature(context);
        // context must be a MainActivity for this cast. The download is only started, and the next
        // check runs at once, so without a usable expansion file this call throws.
        if (!(MainActivity.hasExpansionFiles(context))) {
            ((MainActivity) context).startExpansionDownload();
        }
        if (APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionFileInfo.mainVersion, ExpansionFileInfo.patchVersion) == null) {
            throw new Exception("Can't get resources.");
        }

        // what 0 with a string obj matches the text-update case of the handler that
        // LoadingFragment builds.
        resultHandler.sendMessage(resultHandler.obtainMessage(0, context.getString(R.string.load_initializing_data)));
        ThemeBuilder.init();
        if (!MainActivity.appSettings.baseDir.exists()) {
            FileUtils.prepareDirectory(MainActivity.appSettings.baseDir);
        }
        if (!MainActivity.appSettings.themesDir.exists()) {
            FileUtils.prepareDirectory(MainActivity.appSettings.themesDir);
        }
        // Deletes everything directly under baseDir except themesDir, matched by absolute path
        // ignoring case, so extracted themes survive between launches.
        for (File temp : MainActivity.appSettings.baseDir.listFiles()) {
            if (!temp.getAbsolutePath().equalsIgnoreCase(MainActivity.appSettings.themesDir.getAbsolutePath()))
                FileUtils.deleteRecursively(temp);
        }
        // check that this build is signed with the expected certificate.
        try {
            // Same certificate comparison as in LoadingFragment: a different first signer, or no
            // package info, ends the process.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String value = signatures[0].toCharsString();
            if (!value.toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                // Signed with a different certificate, exit immediately
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package info not available, exit immediately
            Process.killProcess(Process.myPid());
        }
        // Placed after the baseDir sweep, so any of these directories lying under baseDir is made
        // again after being deleted.
        FileUtils.prepareDirectory(MainActivity.appSettings.tempDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.wallpapersDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.selectedThemeDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.dataDir);
        FileUtils.prepareDirectory(MainActivity.appSettings.getCacheFolder(context));
        MainActivity.appSettings.selectedFile = null;
        resultHandler.sendMessage(resultHandler.obtainMessage(0, context.getString(R.string.load_analysing_themes)));
        loadThemePreviews(context, resultHandler);
        MainActivity.appSettings.applied = true;
    }

    /**
     * Works in three stages: settle the input folder, reconcile themesDir with the .itz archives
     * there, then describe each entry of themesDir. Errors in the middle stage are swallowed, so
     * the list is still built from whatever is already extracted.
     */
    static void loadThemePreviews(final Context context, Handler resultHandler) {
        // verified mirrors the stored flag and is false when the key is absent.
        AppStorage.verified = AppDataStore.getBoolean("AppData.isAdsDisabled", false);
        // The stored default folder is loaded only when no input folder is set yet; the output
        // folder follows it and is persisted.
        if (MainActivity.appSettings.inputDir == null) {
            MainActivity.appSettings.inputDir = AppDataStore.getObject("appData.defultDir", "", File.class);
            MainActivity.appSettings.outputDir = MainActivity.appSettings.inputDir;
            AppDataStore.putObject("appData.outPutFolderPath", MainActivity.appSettings.outputDir);
        }
        ThemeBuilder.themesPreview = new ArrayList<>();
        File inputDir = MainActivity.appSettings.inputDir;
        // If the store gave no folder either, external storage is used for both folders, and this
        // fallback is not persisted.
        if (inputDir == null) {
            inputDir = MainActivity.externalStorageDir;
            MainActivity.appSettings.inputDir = MainActivity.externalStorageDir;
            MainActivity.appSettings.outputDir = MainActivity.appSettings.inputDir;
        }
        if (inputDir != null && !inputDir.exists()) {
            FileUtils.prepareDirectory(inputDir);
        }
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String value = signatures[0].toCharsString();
            if (!value.toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                // Signed with a different certificate, exit immediately
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package info not available, exit immediately
            Process.killProcess(Process.myPid());
        }
        try {
            if (MainActivity.appSettings.themesDir != null && !MainActivity.appSettings.themesDir.exists()) {
                FileUtils.prepareDirectory(MainActivity.appSettings.themesDir);
            }
            // Only directories named *.itz in any case that contain description.xml count as
            // extracted; other entries are neither matched nor deleted in this stage.
            List<File> extractedThemes = new LinkedList<>(Arrays.asList(MainActivity.appSettings.themesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().toLowerCase().endsWith(".itz") && new File(pathname, "description.xml").exists();
                }
            })));

            // listFiles returns null when inputDir is missing or unreadable, which the check below
            // turns into an empty list; a null inputDir throws and the outer catch skips to the
            // preview stage.
            File[] themes = inputDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".itz");
                }
            });
            List<File> archivedThemes = new ArrayList<>();
            if (themes != null)
                try {
                    Collections.addAll(archivedThemes, themes);
                } catch (Exception ex) {
                }
            // Themes already extracted are neither extracted again nor deleted
            for (int i = 0; i < archivedThemes.size(); i++) {
                File thm = archivedThemes.get(i);
                for (int j = 0; j < extractedThemes.size(); j++) {
                    File item = extractedThemes.get(j);
                    if (thm.getName().equals(item.getName())) {
                        // Names match case-sensitively. After removing index i, i-- makes the next
                        // pass re-read slot i, which now holds the following archive. Example:
                        // archives [a.itz, b.itz] and extracted [a.itz] end as archives [b.itz]
                        // and extracted [].
                        archivedThemes.remove(i);
                        i--;
                        extractedThemes.remove(j);
                        break;
                    }
                }
            }
            try {
                // What remains in extractedThemes has no archive in inputDir any more, so its
                // folder is removed.
                for (File temp : extractedThemes) {
                    FileUtils.deleteRecursively(temp);
                }
            } catch (Exception ex) {
            }
            // processed is increased after each message, so 3 archives show 0/3, 1/3, 2/3 and never 3/3.
            int processed = 0;
            for (File thm : archivedThemes) {
                resultHandler.sendMessage(resultHandler.obtainMessage(0, context.getString(R.string.load_reading_theme) + processed + "/" + archivedThemes.size() + ")"));
                // The folder keeps the archive's full name, .itz included, which the name matching
                // above relies on next time.
                File destination = new File(MainActivity.appSettings.themesDir, thm.getName());
                FileUtils.ensureDirectory(destination);
                try {
                    ArchiveUtil.extractFile(thm, destination);
                    // An archive that yields nothing leaves no empty folder behind, so it is
                    // extracted again on the next run.
                    if (destination.exists() && destination.listFiles().length == 0) {
                        FileUtils.deleteRecursively(destination);
                    }
                } catch (Exception ex) {
                    FileUtils.deleteRecursively(destination);
                    ex.printStackTrace();
                }
                processed++;
            }
        } catch (Exception ex) {

        }

        // Scans every entry of themesDir, files included, not only those that passed the earlier
        // filter.
        if (MainActivity.appSettings.themesDir != null && MainActivity.appSettings.themesDir.exists() && MainActivity.appSettings.themesDir.listFiles().length > 0) {
            for (File themFolder : MainActivity.appSettings.themesDir.listFiles()) {
                // The default name is the folder name without its extension; the first title
                // element of description.xml, in any case, replaces it.
                String themeName = FileUtils.stripExtension(themFolder.getName());
                File xmlFile = new File(themFolder, "description.xml");
                try (InputStream inputStream = new FileInputStream(xmlFile)) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(inputStream, "utf-8");

                    int eventType = xpp.getEventType();
                    // break leaves the loop at the first title; a missing or unreadable
                    // description.xml keeps the default name because the catch is empty.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xpp.getName().equalsIgnoreCase("title")) {
                                themeName = xpp.nextText();
                                break;
                            }
                        }
                        eventType = xpp.next();
                    }

                } catch (Exception ex) {

                }
                File previewImage = null;
                File[] previewImages = null;
                try {
                    // The first .jpg or .png in listing order is the preview. listFiles gives no
                    // ordering, so which image is picked is unspecified. previewImage stays null when
                    // there is none.
                    if (themFolder != null && themFolder.exists() && themFolder.listFiles().length > 0) {
                        previewImages = themFolder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.getName().toLowerCase().endsWith(".jpg") || pathname.getName().toLowerCase().endsWith(".png");
                            }
                        });
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
                if (previewImages != null && previewImages.length > 0) {
                    previewImage = previewImages[0];
                }
                // The entry points at inputDir plus the folder name, which is the archive it came
                // from as long as inputDir is unchanged.
                ThemeBuilder.themesPreview.add(new ThemeEntry(themeName, new File(inputDir, themFolder.getName()), previewImage));
            }
        }
        // The list is saved even when it is empty.
        AppDataStore.putObject("General.themesPreviewList", ThemeBuilder.themesPreview);
    }
}
