/*
 * Holds a theme's name, directory and preview file as given to the constructor. installed,
 * selected and modified start false, and author starts null. Getters exist only for the directory,
 * the name, the preview file and selected.
 */
package com.torbera.vivothemeeditor;

import java.io.File;

public class ThemeEntry
{
	private String name;
	private File directory;
	private boolean installed;
	private boolean selected;
	private File previewFile;
	private String author;

	private boolean modified;

	public ThemeEntry(String name, File directory, File previewFile)
	{
		this.name = name;
		this.directory = directory;
		this.installed = false;
		this.selected = false;
		this.previewFile = previewFile;
		this.author = null;
		this.modified = false;
	}

	public File getDirectory()
	{
		return directory;
	}

	public String getName()
	{
		return name;
	}
	
	public File getPreviewFile()
	{
		return previewFile;
	}

	public boolean isSelected() {
		return selected;
	}
}
