/*
 * Holds five int colour fields and a visible flag, all of which the constructor sets to fixed
 * values.
 */
package com.torbera.vivothemeeditor;

public class StatusBarStyle
{
	int backgroundColor;
	int foregroundColor;
	int accentColor;
	int iconColor;
	int borderColor;
	Boolean visible= true;

	public StatusBarStyle()
	{
		backgroundColor = 0xFFFFFFFF;
		foregroundColor = 0xFF000000;
		iconColor = 0xFFED5137;
		accentColor = 0xFF777777;
		borderColor = 0xFF000000;
		
		visible = true;
	}
}
