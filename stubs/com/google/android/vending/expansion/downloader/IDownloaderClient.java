// Stand-in for the Play expansion file downloader library: what a download client is told.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * States (as Helpers.a(int) words them): 1 idle, 2 fetching the URL, 3 connecting, 4 downloading,
 * 5 completed, 6 to 14 paused (7 by request, 8 and 9 waiting for cellular permission), 15 failed
 * because unlicensed, 16 to 19 failed.
 */
public interface IDownloaderClient {

    /**
     * The download service is bound; the messenger reaches it through
     * DownloaderServiceMarshaller.CreateProxy.
     */
    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
