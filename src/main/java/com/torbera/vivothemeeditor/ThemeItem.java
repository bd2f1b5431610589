/*
 * Holds one shortcut's identity together with its chosen label and colours. path and name are
 * fixed when it is built, while the label and both colours change through setters. The copy
 * constructor takes every field, so editing the copy leaves the original's label and colours
 * unchanged.
 */
package com.torbera.vivothemeeditor;

/**
 * One notification-panel shortcut. path is its title and its folder under "toggle/" in the
 * expansion file, name is the key in its image file names. label is "(Current)", "(Stock)" or the
 * expansion entry of the chosen icon.
 */
class ThemeItem {
    private String path;
    private String name;
    private String label = "(Current)";
    /**
     * Colours are packed ARGB ints, and both defaults have 0xFF as the alpha byte, so they are
     * fully opaque.
     */
    private int accentColor = 0xFF068ECC;
    private int textColor = 0xFFBCBCBC;

    ThemeItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    ThemeItem(ThemeItem item) {
        this.path = item.path;
        this.name = item.name;
        this.label = item.label;
        this.accentColor = item.accentColor;
        this.textColor = item.textColor;
    }

    String getPath() {
        return path;
    }

    String getName() {
        return name;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    int getAccentColor() {
        return accentColor;
    }

    void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    int getTextColor() {
        return textColor;
    }

    void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
