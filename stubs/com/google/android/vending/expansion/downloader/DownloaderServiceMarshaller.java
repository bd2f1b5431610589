// Stand-in for the Play expansion file downloader library's service proxy: sends a client's
// requests to the download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.e;

/**
 * Each request becomes one Message carrying a code, flags in arg1 and, for client updates, the
 * reply messenger; a dead service is only logged, so callers never see the failure.
 */
public class DownloaderServiceMarshaller {

    public static final int MSG_REQUEST_PAUSE = 1;
    public static final int MSG_REQUEST_CONTINUE = 2;
    /**
     * arg1 is the flags.
     */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /**
     * replyTo is the client's messenger.
     */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(Messenger service) {
        return new Proxy(service);
    }

    private static class Proxy implements IDownloaderService {
        private final Messenger service;

        Proxy(Messenger service) {
            this.service = service;
        }

        private void send(int what, int arg1, Messenger replyTo) {
            Message message = Message.obtain(null, what, arg1, 0);
            message.replyTo = replyTo;
            try {
                service.send(message);
            } catch (RemoteException exception) {
                Log.e(e.a, "The download service is gone", exception);
            }
        }

        @Override
        public void b() {
            send(MSG_REQUEST_PAUSE, 0, null);
        }

        @Override
        public void c() {
            send(MSG_REQUEST_CONTINUE, 0, null);
        }

        @Override
        public void setDownloadFlags(int flags) {
            send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
        }
    }
}
