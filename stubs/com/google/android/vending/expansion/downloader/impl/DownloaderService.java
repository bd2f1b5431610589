// Stand-in for the Play expansion file downloader library's download service. Its licence server
// is not rebuilt: it always refuses, so a download ends in state 15, failed because unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;

/**
 * The app registers a subclass in its manifest. Clients bind it and talk to it through
 * DownloaderServiceMarshaller; it tells the latest client of each state change.
 */
public abstract class DownloaderService extends Service {

    private static final int STATE_PAUSED_BY_REQUEST = 7;
    private static final int STATE_FAILED_UNLICENSED = 15;

    private int state;
    private int downloadFlags;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    setState(STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    startDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Only kept for the log line, since no download ever runs; in the library,
                    // flag 1 lets a paused download go on over a cellular network.
                    downloadFlags = message.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = message.replyTo;
                    // Resends only the state to the new client; the library's service also resends
                    // the latest progress then.
                    setState(state);
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        startDownload();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * A download first asks the licence server for the files to fetch. It always refuses.
     */
    private void startDownload() {
        Log.i(e.a, "Licence server refused the download (flags " + downloadFlags + ")");
        setState(STATE_FAILED_UNLICENSED);
    }

    private void setState(int newState) {
        state = newState;
        if (client == null)
            return;
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException exception) {
            client = null;
        }
    }
}
