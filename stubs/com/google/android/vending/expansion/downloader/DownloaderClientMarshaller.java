// Stand-in for the Play expansion file downloader library's client side: starts the download
// service and links a client to it through messengers.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int LICENSE_CHECK_REQUIRED = 1;

    /**
     * Sent to a client's messenger; arg1 is the new state.
     */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * The files to fetch are named by the licence server, so a download is always required: the
     * service is started and asks it.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // The notificationClient is ignored, and 0 (NO_DOWNLOAD_REQUIRED) is never returned; the
        // library first checks its record of finished downloads and can return 0.
        context.startService(new Intent(context, serviceClass));
        return LICENSE_CHECK_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient client;
        private final Class<?> serviceClass;
        private boolean bound;

        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Only state changes reach the client here, so onDownloadProgress is never called;
                // the library's stub also forwards progress and its own service-connected message.
                if (message.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    client.onDownloadStateChanged(message.arg1);
            }
        });

        private final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A host that binds no service (Robolectric unless told one) connects with null:
                // then nothing is connected.
                if (service != null)
                    client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            this.client = client;
            this.serviceClass = serviceClass;
        }

        @Override
        public void a(Context context) {
            bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void b(Context context) {
            if (bound)
                context.unbindService(connection);
            bound = false;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }
    }
}
