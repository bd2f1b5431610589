/*
 * Reads and writes description.xml in MainActivity.appSettings.selectedThemeDir. readDescription
 * replaces MainActivity.themeDescription with a new ItemInfo and fills it from the title,
 * designer, author and description tags found anywhere in the file. It passes designer and author
 * text through stripTitleSuffix. writeDefaultDescription replaces the file with a fixed template.
 * I/O and parse errors are only printed, so a missing or malformed file leaves a blank or partly
 * filled ItemInfo.
 */
package com.torbera.vivothemeeditor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeDescription 
{
	/**
	 * Null gives a fixed default name. Otherwise the text is cut at the last creator suffix or, if
	 * there is none, at the last editor suffix; for example, "Sun" followed by the editor suffix
	 * becomes "Sun". A match at index 0 is not cut, so a string that is only the suffix comes back
	 * unchanged.
	 */
	static String stripTitleSuffix(String str)
	{
		String result;

		if(str==null)
		{
			result = "Sample Studio";
		}
		else
		{
			result = str;
			
			int index = result.lastIndexOf(" - Created by VIVO Theme Creator");

			if(index<0)
			{
				index = result.lastIndexOf(" - Edited by VIVO Theme Editor");
			}
			
			if(index>0)
			{
				result = result.substring(0,index);
			}
		}

		return result;
	}

	static void readDescription() 
	{
		// reset description
		MainActivity.themeDescription = new ItemInfo();

		File descriptionFile = new File(MainActivity.appSettings.selectedThemeDir, "description.xml");

		try (InputStream is = new FileInputStream(descriptionFile))
		{
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			pullFactory.setNamespaceAware(true);
			XmlPullParser pullParser = pullFactory.newPullParser();
			pullParser.setInput(is,"utf-8");

			int eventType = pullParser.getEventType();

			// getName is null for non-tag events. Each check tests START_TAG first, so
			// equalsIgnoreCase only runs on tags.
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = pullParser.getName();

				if(eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("title"))
				{
					MainActivity.themeDescription.setLabel(pullParser.nextText());
				}

				if(eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("designer"))
				{
					// Designer text is stored through setDescription, author through setUrl, and
					// description through setPath. A repeated tag overwrites the earlier value, so
					// the last one wins.
					MainActivity.themeDescription.setDescription(ThemeDescription.stripTitleSuffix(pullParser.nextText()));
				}

				if(eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("author"))
				{
					MainActivity.themeDescription.setUrl(ThemeDescription.stripTitleSuffix(pullParser.nextText()));
				}

				if(eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("description"))
				{
					MainActivity.themeDescription.setPath(pullParser.nextText());
				}

				eventType = pullParser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Any existing file is removed before the template is written.
	 */
	static void writeDefaultDescription()
	{
		File descriptionFile = new File(MainActivity.appSettings.selectedThemeDir, "description.xml");
		
		if(descriptionFile.exists())
		{
			FileUtils.deleteRecursively(descriptionFile);
		}

		try (FileOutputStream fOut = new FileOutputStream(descriptionFile);
			 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fOut)))
		{
			// Every element is written with its own write call, followed by newLine except after
			// the closing tag. readDescription later finds the title, author and designer values
			// here and an empty description.
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			writer.newLine();
			writer.write("<theme>");
			writer.newLine();
			writer.write("    <id>4072</id>");
			writer.newLine();
			writer.write("    <version><![CDATA[3.0.0]]></version><uid>100000497</uid><id3>18164</id3>");
			writer.newLine();
			writer.write("    <titles><title locale=\"zh_CN\"><![CDATA[\u5f98\u5f8a]]></title></titles>");
			writer.newLine();
			writer.write("    <authors><author locale=\"zh_CN\"><![CDATA[\u9633\u5149\u4e92\u52a8]]></author></authors>");
			writer.newLine();
			writer.write("    <designers><designer locale=\"zh_CN\"><![CDATA[\u9633\u5149\u4e92\u52a8]]></designer></designers>");
			writer.newLine();
			writer.write("    <descriptions>");
			writer.newLine();
			writer.write("        <description locale=\"zh_CN\"><![CDATA[]]></description>");
			writer.newLine();
			writer.write("    </descriptions>");
			writer.newLine();
			writer.write("</theme>");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
}
