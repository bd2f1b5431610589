package com.torbera.vivothemeeditor;

import com.torbera.SevenZip.SevenZip;

import java.io.File;

/**
 * Each call uses a new SevenZip. compress and decompress return its int result, and extract
 * returns nothing.
 */
class ArchiveUtil
{
	public static String archiveCode = "ARCHIVE_CODE_PLACEHOLDER"; 

	static int compressFile(File inFile,File outFile)
	{
		SevenZip sevenZip = new SevenZip();
		return sevenZip.compress(inFile, outFile);
	}

	static void extractFile(File inputFile,File outputFolder)
	{
		SevenZip sevenZip = new SevenZip();
		sevenZip.extract(inputFile, outputFolder);
	}

	static int decompressFile(File inFile,File outFile)
	{
		SevenZip sevenZip = new SevenZip();
		return sevenZip.decompress(inFile, outFile);
	}
}
