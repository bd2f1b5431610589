// Stand-in for the Play expansion file downloader library: the client side of the service link.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

    /**
     * Binds the download service.
     */
    void a(Context context);

    /**
     * Unbinds the download service.
     */
    void b(Context context);

    /**
     * The messenger the service sends the client's callbacks to.
     */
    Messenger getMessenger();
}
