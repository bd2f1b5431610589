// Stand-in for the Play expansion file downloader library's helpers: expansion file names and
// checks in the app's OBB folder, and the texts a download screen shows.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /**
     * main.[version].[package].obb or patch.[version].[package].obb.
     */
    public static String getExpansionAPKFileName(Context context, boolean isMain, int version) {
        return (isMain ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
    }

    /**
     * True when the file is in the app's OBB folder, external storage/Android/obb/[package], with
     * exactly that size. A file of another size is deleted when deleteOnMismatch is set.
     */
    public static boolean doesFileExist(Context context, String fileName, long size, boolean deleteOnMismatch) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()), fileName);
        if (!file.isFile())
            return false;
        if (file.length() == size)
            return true;
        if (deleteOnMismatch)
            file.delete();
        return false;
    }

    /**
     * The text of a download state (the numbers of IDownloaderClient).
     */
    public static String a(int state) {
        // Fixed English texts; the library maps a state to a string resource id instead, so its
        // text follows the app's translations.
        switch (state) {
            case 1:
                return "Waiting for the download to start";
            case 2:
                return "Looking for resources to download";
            case 3:
                return "Connecting to the download server";
            case 4:
                return "Downloading resources";
            case 5:
                return "Download finished";
            case 6:
                return "Download paused: no network is available";
            case 7:
                return "Download paused";
            case 8:
                return "Download paused: Wi-Fi is off. Allow downloading over the mobile network?";
            case 9:
                return "Download paused: allow downloading over the mobile network?";
            case 10:
                return "Download paused: Wi-Fi is off";
            case 11:
                return "Download paused: waiting for Wi-Fi";
            case 12:
                return "Download paused while roaming";
            case 13:
                return "Download paused: the network could not be set up";
            case 14:
                return "Download paused: external storage is unavailable";
            case 15:
                return "Download failed: this copy of the app is not licensed";
            case 16:
                return "Download failed: the resources could not be found";
            case 17:
                return "Download failed: external storage is full";
            case 18:
                return "Download cancelled";
            case 19:
                return "Download failed";
            default:
                return "Unknown download state " + state;
        }
    }

    /**
     * A speed in bytes per millisecond as kilobytes per second, e.g. 2.5 gives "2.44".
     */
    public static String a(float bytesPerMillisecond) {
        // The decimal mark is always a dot here; the library formats in the default locale.
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /**
     * Milliseconds as hours:minutes:seconds, e.g. 3723000 gives "1:02:03".
     */
    public static String a(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Bytes done of a total in megabytes, e.g. 1572864 of 20971520 gives "1.50MB / 20.00MB".
     */
    public static String a(long done, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", done / 1048576f, total / 1048576f);
    }
}
