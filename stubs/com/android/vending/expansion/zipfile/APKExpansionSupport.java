// Stand-in for the Play expansion zip library's opener of the app's expansion files.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Opens main.[mainVersion].[package].obb and patch.[patchVersion].[package].obb from the
     * app's OBB folder, external storage/Android/obb/[package], as one zip whose patch entries
     * override main ones. Null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        List<File> files = new ArrayList<>();
        File mainFile = new File(folder, "main." + mainVersion + "." + context.getPackageName() + ".obb");
        File patchFile = new File(folder, "patch." + patchVersion + "." + context.getPackageName() + ".obb");
        // Versions of 0 or below are still looked up here; the library skips them, and finds
        // nothing while external storage is not mounted.
        if (mainFile.isFile())
            files.add(mainFile);
        if (patchFile.isFile())
            files.add(patchFile);
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
