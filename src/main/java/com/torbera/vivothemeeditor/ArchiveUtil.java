package com.torbera.vivothemeeditor;

import com.torbera.SevenZip.SevenZip;

import java.io.File;

/**
 * Each call uses a new SevenZip. unzipFile (its compress) and zipFolder (its decompress) return
 * its int result, and extract returns nothing.
 */
class ArchiveUtil
{
	public static String archiveCode = "ARCHIVE_CODE_PLACEHOLDER"; 

	static int unzipFile(File inFile,File outFile)
	{
		return new SevenZip().compress(inFile, outFile);
	}

	static void extractFile(File inputFile,File outputFolder)
	{
		new SevenZip().extract(inputFile, outputFolder);
	}

	static int zipFolder(File inFile,File outFile)
	{
		return new SevenZip().decompress(inFile, outFile);
	}
}
