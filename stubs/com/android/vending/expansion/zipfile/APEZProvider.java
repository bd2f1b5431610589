// Stand-in for the Play expansion zip library's content provider: serves one entry of the app's
// expansion files, named by the URI path, copied to a temporary file.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * content://[getAuthority()]/icons_masks/Round/Preview.png gives that entry. The newest main and
 * patch expansion files in the app's OBB folder are read.
 */
public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!getAuthority().equals(uri.getAuthority()))
            throw new FileNotFoundException("Not an expansion file URI: " + uri);
        try {
            ZipResourceFile expansionFile = openExpansionFile();
            if (expansionFile == null)
                throw new FileNotFoundException("No expansion files");
            // Unlike the library, which serves the entry in place through an asset file descriptor
            // on the expansion zip, this stub copies the entry to a cache file and returns a
            // descriptor for the copy.
            File copy = File.createTempFile("expansion", null, getContext().getCacheDir());
            InputStream input = expansionFile.getInputStream(uri.getPath().substring(1));
            OutputStream output = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) > 0; )
                    output.write(buffer, 0, read);
            } finally {
                input.close();
                output.close();
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            copy.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private ZipResourceFile openExpansionFile() throws IOException {
        String packageName = getContext().getPackageName();
        Pattern pattern = Pattern.compile("(main|patch)\\.(\\d+)\\." + Pattern.quote(packageName) + "\\.obb");
        String[] names = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName).list();
        // Versions are the highest main and patch numbers among the OBB folder's file names,
        // whereas the library takes them from the provider's meta-data.
        int mainVersion = 0, patchVersion = 0;
        if (names != null)
            for (String name : names) {
                Matcher matcher = pattern.matcher(name);
                if (matcher.matches() && matcher.group(1).equals("main"))
                    mainVersion = Math.max(mainVersion, Integer.parseInt(matcher.group(2)));
                else if (matcher.matches())
                    patchVersion = Math.max(patchVersion, Integer.parseInt(matcher.group(2)));
            }
        return APKExpansionSupport.getAPKExpansionZipFile(getContext(), mainVersion, patchVersion);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
