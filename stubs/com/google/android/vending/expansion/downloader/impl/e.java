// Stand-in for the Play expansion file downloader library's constants: its log tag.
package com.google.android.vending.expansion.downloader.impl;

public class e {
    public static final String a = "ExpansionDownloader";
}
