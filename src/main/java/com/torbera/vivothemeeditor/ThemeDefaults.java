/*
 * Holds default theme values: color strings, the array of shortcut ThemeItems, and a helper that
 * recolors the dark pixels of an icon. ShortcutsFragment reads the array through getShortcuts,
 * edits ThemeItems built from it and swaps in the edited array with setShortcuts. The grid uses
 * tintDarkPixels to color custom icons with a shortcut's accent color.
 */
package com.torbera.vivothemeeditor;

import android.graphics.Bitmap;

class ThemeDefaults {
    String colorWhite = "#ffffffff";
    String colorTranslucentWhite = "#99ffffff";
    String colorDimWhite = "#99ffffff";
    String colorFaintWhite = "#99ffffff";
    String colorTeal = "#299898";
    String colorTealDark = "#299898";
    String colorBlack = "#000000";
    String colorWhiteRgb = "#ffffff";
    private String shadowColor = "#000000";
    /**
     * Twenty entries, each built from two strings. Their count fixes the number of cells in the
     * shortcuts grid.
     */
    private ThemeItem[] shortcuts = {new ThemeItem("APN", "apn"),
            new ThemeItem("Bluetooth", "bt"),
            new ThemeItem("Eye Protection", "eye_protection"),
            new ThemeItem("Flash Light", "flashlight"),
            new ThemeItem("GPS", "gps"),
            new ThemeItem("NFC", "nfc"),
            new ThemeItem("Offline", "offline"),
            new ThemeItem("Order", "order"),
            new ThemeItem("Portrait", "portrait"),
            new ThemeItem("Power Off", "power_off"),
            new ThemeItem("Reboot", "reboot"),
            new ThemeItem("Smart Shot", "smartshot"),
            new ThemeItem("Speed UP","speed_up"),
            new ThemeItem("SPS","sps"),
            new ThemeItem("Top Speed","top_speed"),
            new ThemeItem("Vibrate","vibrate"),
            new ThemeItem("We Chat","wechat_scan"),
            new ThemeItem("WIFI AP","wifi_ap"),
            new ThemeItem("WIFI", "wifi"),
            new ThemeItem("Zen", "zen_mode")};

    /**
     * Replaces the RGB part of the dark pixels of the bitmap with the given color, keeping their alpha.
     * Works on a mutable copy if the bitmap is immutable.
     */
    static Bitmap tintDarkPixels(Bitmap bitmap, int accentColor) {
        // setPixels throws on an immutable bitmap, so such input is copied first; the caller's
        // bitmap then stays unchanged and the copy is returned.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        // One int per pixel in row-major order with a stride of the width, so a 48x48 icon gives
        // 2304 ints.
        int[] colors = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] & 0x00FF0000) >> 4 < 16 && (colors[i] & 0x0000FF00) >> 4 < 16 && (colors[i] & 0x000000FF) < 16) {
                // The pixel keeps its own alpha and takes the accent's RGB. For example,
                // 0x80000005 with accent 0xFF123456 becomes 0x80123456.
                colors[i] = (colors[i] & 0xFF000000) + (accentColor & 0x00FFFFFF);
            }
        }
        bitmap.setPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    public ThemeDefaults() {
    }

    public ThemeItem[] getShortcuts() {
        return shortcuts;
    }

    public void setShortcuts(ThemeItem[] shortcuts) {
        // Stores the given array itself, so later changes to it are visible through getShortcuts.
        this.shortcuts = shortcuts;
    }
}
