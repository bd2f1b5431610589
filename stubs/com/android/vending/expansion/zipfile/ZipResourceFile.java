// Stand-in for the Play expansion zip library's reader: the main and patch expansion files read
// as one zip, through java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of the given zip files by full name, in archive order. A later file's entry
 * takes the place of an earlier one with the same name, so patch entries override main ones.
 */
public class ZipResourceFile {

    /**
     * One entry; mFileName is its full name, such as "icons_masks/Round/" or "key".
     */
    public static class ZipEntryRO {
        public final String mFileName;
        private final ZipFile zipFile;
        private final ZipEntry zipEntry;

        ZipEntryRO(ZipFile zipFile, ZipEntry zipEntry) {
            this.mFileName = zipEntry.getName();
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }
    }

    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                entries.put(zipEntry.getName(), new ZipEntryRO(zipFile, zipEntry));
            }
        }
    }

    /**
     * The entries directly inside the folder, sub-folders included (their names end in "/").
     * The folder may be given with or without its trailing "/".
     */
    public List<ZipEntryRO> getEntriesAt(String folder) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        List<ZipEntryRO> result = new ArrayList<>();
        for (ZipEntryRO entry : entries.values()) {
            if (entry.mFileName.length() > prefix.length() && entry.mFileName.startsWith(prefix)) {
                String rest = entry.mFileName.substring(prefix.length());
                if (rest.indexOf('/') < 0 || rest.indexOf('/') == rest.length() - 1)
                    result.add(entry);
            }
        }
        return result;
    }


    /**
     * Opens the entry with the given full name.
     */
    public InputStream getInputStream(String name) throws IOException {
        ZipEntryRO entry = entries.get(name);
        // A name that is not there throws here, while the library's ZipResourceFile returns null.
        if (entry == null)
            throw new IOException("No entry " + name + " in the expansion files");
        return entry.zipFile.getInputStream(entry.zipEntry);
    }
}
