/*
 * Holds fixed values only and has no logic; the version numbers must match the numbers in the .obb
 * file names placed in the OBB folder, as the copies made by the tests do.
 */
package com.torbera.vivothemeeditor.Expansion;

/**
 * Versions and byte sizes of the app's expansion files, main.1.com.torbera.vivothemeeditor.obb
 * and patch.1.com.torbera.vivothemeeditor.obb, which go in the app's OBB folder.
 */
public class ExpansionFileInfo {
    public static final int mainVersion = 1;
    public static final int patchVersion = 1;
    public static final long mainFileSize = 11239L;
    public static final long patchFileSize = 1390L;
}
