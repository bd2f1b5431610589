package com.torbera.vivothemeeditor.Expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service, registered in the manifest.
 */
public class MyDownloaderService extends DownloaderService {
}
