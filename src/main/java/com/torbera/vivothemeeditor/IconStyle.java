/*
 * A plain holder of preview files grouped by screen; the lists start empty rather than null, so
 * callers can add to them or loop over them without a null check.
 */
package com.torbera.vivothemeeditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview images of the theme: the lock screen cover and the images of each preview group. A null
 * cover and empty lists leave the theme's previews as they are.
 */
class IconStyle {
    File lockscreenFile = null;
    List<File> settingsFiles = new ArrayList<File>();
    List<File> lockscreenFiles = new ArrayList<File>();
    List<File> launcherFiles = new ArrayList<File>();
    List<File> contactFiles = new ArrayList<File>();
}
