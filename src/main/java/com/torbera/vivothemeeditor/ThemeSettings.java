/*
 * Groups an editor's settings as package-visible fields and adds no behaviour. They cover output
 * and temp files, preview geometry, text, colour, drawable, tint, icon-pack, wallpaper and status
 * bar values. The constructor sets most defaults and creates new IconStyle, StatusBarStyle and
 * ThemeDefaults objects, so these start non-null.
 */
package com.torbera.vivothemeeditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeSettings
{
	boolean dirty = false;
	boolean enabled = true;

	File outputFile;
	File tempFile;

	int mode = 0;

	// preview data
	File previewFile;
	String title = "";
	int width = 0;
	int height = 0;
	int paddingLeft = 0;
	int paddingTop = 0;

	int gravity;
	int offsetX;
	int red;
	int green;
	int blue;
	int alpha;
	boolean visible;
	int textSize;
	ThemeDefaults themeDefaults;
	File backgroundFile;
	Boolean bold;
	File fontFile;

	// drawable settings
	File iconFile;
	int strokeWidth;
	int strokeColor;
	int shadowColor;
	boolean shadow = false;
	boolean antialias = true;
	int primaryColor;
	int secondaryColor;
	int rotation = 0;

	// tint
	int tintMode;
	int tintColor;

	// image settings
	File imageFile;

	// layer settings
	List<IconPackLoader.IconEntry> iconEntries = new ArrayList<IconPackLoader.IconEntry>();
	int iconPackIndex;
	boolean iconPackInstalledOnly;

	IconStyle iconStyle;
	boolean hidden;

	File wallpaperFile;

	// status bar
	StatusBarStyle statusBarStyle;

	public ThemeSettings()
	{
		primaryColor = 0xFF068ECC;
		secondaryColor = 0XFFBCBCBC;
		iconStyle= new IconStyle();
		wallpaperFile = null;
		statusBarStyle = new StatusBarStyle();
		hidden = false;
		// Copies secondaryColor, so this line must come after that field is assigned; moved
		// earlier, tintColor would be 0.
		tintColor = secondaryColor;
		tintMode = 0;
		iconEntries = new ArrayList<IconPackLoader.IconEntry>();
		gravity = 0;
		offsetX = 0;
		visible = false;
		textSize = 64;
		red = 0;
		green = 0;
		blue = 0;
		alpha = 0;
		themeDefaults = new ThemeDefaults();
		bold = false;

		backgroundFile = null;
		fontFile = null;
		imageFile = null;

		// set default drawable settings
		iconFile = null;
		shadowColor = 0xFF000000;
		strokeWidth = 0;
		strokeColor = 0XFF000000;

		// initialize files
		previewFile = null;
		tempFile = null;
		outputFile = null;
	}
}
