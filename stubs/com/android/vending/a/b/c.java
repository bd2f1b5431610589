// Stand-in for the Play expansion zip library's reader: the main and patch expansion files read
// as one zip, through java.util.zip.
package com.android.vending.a.b;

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
public class c {

    /**
     * One entry; b is its full name, such as "icons_masks/Round/" or "key".
     */
    public static class a_2 {
        public final String b;
        private final ZipFile zipFile;
        private final ZipEntry zipEntry;

        a_2(ZipFile zipFile, ZipEntry zipEntry) {
            this.b = zipEntry.getName();
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }
    }

    private final Map<String, a_2> entries = new LinkedHashMap<>();

    c(List<File> files) throws IOException {
        for (File file : files) {
            ZipFile zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                entries.put(zipEntry.getName(), new a_2(zipFile, zipEntry));
            }
        }
    }

    /**
     * The entries directly inside the folder, sub-folders included (their names end in "/").
     * The folder may be given with or without its trailing "/".
     */
    public List<a_2> a(String folder) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        List<a_2> result = new ArrayList<>();
        for (a_2 entry : entries.values()) {
            if (entry.b.length() > prefix.length() && entry.b.startsWith(prefix)) {
                String rest = entry.b.substring(prefix.length());
                if (rest.indexOf('/') < 0 || rest.indexOf('/') == rest.length() - 1)
                    result.add(entry);
            }
        }
        return result;
    }

    /**
     * The same listing as a(folder).
     */
    public List<a_2> b(String folder) {
        return a(folder);
    }

    /**
     * Opens the entry with the given full name.
     */
    public InputStream d(String name) throws IOException {
        a_2 entry = entries.get(name);
        if (entry == null)
            throw new IOException("No entry " + name + " in the expansion files");
        return entry.zipFile.getInputStream(entry.zipEntry);
    }
}
