// Stand-in for the Play expansion file downloader library: requests to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    /**
     * Pauses the download.
     */
    void b();

    /**
     * Continues the download.
     */
    void c();

    /**
     * Flag 1 allows downloading over a cellular network.
     */
    void setDownloadFlags(int flags);

    /**
     * Makes the service send its callbacks to this client messenger, the current state first.
     */
    void onClientUpdated(Messenger clientMessenger);
}
