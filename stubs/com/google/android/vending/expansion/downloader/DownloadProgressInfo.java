// Stand-in for the Play expansion file downloader library: the progress of a download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /**
     * Total bytes.
     */
    public long a;
    /**
     * Bytes done.
     */
    public long b;
    /**
     * Milliseconds left.
     */
    public long c;
    /**
     * Speed in bytes per millisecond.
     */
    public float d;
}
