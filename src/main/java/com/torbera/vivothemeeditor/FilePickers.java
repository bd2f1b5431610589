/*
 * Supplies three picker activities for the file picker library. Each activity builds its own
 * fragment subclass, and that fragment decides which entries are listed: only .ttf files, only
 * .itz files, or everything. When no start path is given, every activity falls back to the
 * external storage root. All other options pass through to setArgs unchanged.
 */
package com.torbera.vivothemeeditor;

import android.os.Environment;

import java.io.File;

public class FilePickers {

    public static class  FontFileFilter extends com.nononsenseapps.filepicker.FilePickerFragment {
        @Override
        protected boolean isItemVisible(File file) {
            boolean valid = super.isItemVisible(file);
            // The superclass result is kept, so anything it rejects stays rejected; only entries
            // it accepts and for which isDir(file) is false get the extension test.
            if (valid && !isDir(file)) {
                // The file modes show files: only .ttf files are visible
                if (mode == MODE_FILE || mode == MODE_FILE_AND_DIR) {
                    String ext = getExtension(file);
                    // The extension includes the dot, so "font.TTF" gives ".TTF", which matches. A
                    // path with no dot gives null and is hidden.
                    return ext != null && ".ttf".equalsIgnoreCase(ext);
                }
            }
            return valid;
        }
        /**
         * Takes everything from the last dot in the whole path, not just the file name. For
         * example, a dotless file at "/sdcard/my.fonts/readme" yields ".fonts/readme" and fails
         * the test.
         */
        private String getExtension(File file) {
            String path = file.getPath();
            int i = path.lastIndexOf(".");
            if (i < 0) {
                return null;
            } else {
                return path.substring(i);
            }
        }
    }

    public static class fontFilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {

        @Override
        protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                          boolean allowCreateDir, boolean allowDir, boolean allowExisting) {

            // A new fragment is built on each call, and the mode given below decides which branch
            // of isItemVisible runs.
            com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fragment = new FontFileFilter();

            // A null start path means the caller gave none, so the external storage root is used.
            if (startPath == null) {
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            // The arguments are set before the fragment is returned, so the picker opens at
            // startPath with the given mode and flags.
            fragment.setArgs(startPath, mode,
                    allowMultiple, allowCreateDir,allowDir, allowExisting);

            return fragment;

        }


    }

    public static class  ThemeFileFilter extends com.nononsenseapps.filepicker.FilePickerFragment {

        @Override
        protected boolean isItemVisible(File file) {
            // Unlike FontFileFilter, the superclass check is not consulted: when isDir(file) holds, or
            // outside the file modes, every entry passes.
            if (!isDir(file)) {
                // The file modes show files: only .itz files are visible
                if (mode == MODE_FILE || mode == MODE_FILE_AND_DIR) {
                    String ext = getExtension(file);
                    // The same dot-inclusive test as the font filter, so "theme.ITZ" is shown and
                    // a dotless file name is hidden.
                    return ext != null && ".itz".equalsIgnoreCase(ext);
                }
            }
            return true;
        }
        /**
         * Follows the same rule as FontFileFilter.getExtension: the suffix starts at the last dot
         * anywhere in the path.
         */
        private String getExtension(File file) {
            String path = file.getPath();
            int i = path.lastIndexOf(".");
            if (i < 0) {
                return null;
            } else {
                return path.substring(i);
            }
        }
    }

    public static class themefilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {

        @Override
        protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                          boolean allowCreateDir, boolean allowDir, boolean allowExisting) {

            // Identical to the font activity except that the fragment filters for .itz files.
            com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fragment = new ThemeFileFilter();

            if (startPath == null) {
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            fragment.setArgs(startPath, mode,
                    allowMultiple, allowCreateDir,allowDir, allowExisting);

            return fragment;

        }


    }

    /**
     * Shows every entry in every mode, without consulting the base class check.
     */
    public static class  FolderFilter extends com.nononsenseapps.filepicker.FilePickerFragment {

        @Override
        protected boolean isItemVisible(File file) {
            return true;
        }
    }

    public static class folderFilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {

        @Override
        protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                          boolean allowCreateDir, boolean allowDir, boolean allowExisting) {

            // Built and set up the same way as the other two activities, with no extension
            // filtering.
            com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fragment = new FolderFilter();

            if (startPath == null) {
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            fragment.setArgs(startPath, mode,
                    allowMultiple, allowCreateDir,allowDir, allowExisting);

            return fragment;

        }


    }

}
