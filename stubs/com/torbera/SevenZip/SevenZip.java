// Stand-in for the maker's archive library. Theme archives (.itz) and their entries are zips, so
// the work is handed to java.util.zip. As its callers use it, extract and compress unpack, and
// decompress packs.
package com.torbera.SevenZip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SevenZip {

    private static final String TAG = "SevenZip";

    /**
     * java.util.zip needs no setup.
     */
    public static void init() {
    }

    /**
     * Unpacks the zip archive into folder. A failure is logged.
     */
    public void extract(File archive, File folder) {
        unzip(archive, folder);
    }

    /**
     * Unpacks the zip into folder. Returns 0 when done, 1 when it failed.
     */
    public int compress(File zip, File folder) {
        return unzip(zip, folder);
    }

    /**
     * Packs the folder's contents (not the folder itself) into a new zip archive. Returns 0 when
     * done, 1 when it failed.
     */
    public int decompress(File folder, File archive) {
        try {
            if (archive.getParentFile() != null)
                archive.getParentFile().mkdirs();
            ZipOutputStream output = new ZipOutputStream(new FileOutputStream(archive));
            try {
                zipChildren(folder, "", output);
            } finally {
                output.close();
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Cannot pack " + folder + " into " + archive, e);
            return 1;
        }
    }

    private static void zipChildren(File folder, String prefix, ZipOutputStream output) throws IOException {
        File[] children = folder.listFiles();
        if (children == null)
            throw new IOException("Cannot list " + folder);
        for (File child : children) {
            if (child.isDirectory()) {
                output.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                output.closeEntry();
                zipChildren(child, prefix + child.getName() + "/", output);
            } else {
                output.putNextEntry(new ZipEntry(prefix + child.getName()));
                InputStream input = new FileInputStream(child);
                try {
                    copy(input, output);
                } finally {
                    input.close();
                }
                output.closeEntry();
            }
        }
    }

    private static int unzip(File archive, File folder) {
        try {
            ZipInputStream input = new ZipInputStream(new FileInputStream(archive));
            try {
                for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    target.getParentFile().mkdirs();
                    OutputStream output = new FileOutputStream(target);
                    try {
                        copy(input, output);
                    } finally {
                        output.close();
                    }
                }
            } finally {
                input.close();
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Cannot unpack " + archive + " into " + folder, e);
            return 1;
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0; )
            output.write(buffer, 0, read);
    }
}
