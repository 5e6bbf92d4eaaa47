// Stand-in for the Play APK-expansion downloader library, which no registry here serves: only what the app calls.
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

/**
 * The client's side: starts the download service and hands what it reports to the client.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Each message the service sends the client carries a state in arg1. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message is treated as a state change read from arg1; the library's client
                // stub switches on what and also delivers progress, so onDownloadProgress is never
                // called through this stub.
                client.onDownloadStateChanged(msg.arg1);
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                c.unbindService(connection);
            }
        };
    }

    /**
     * Starts the service, which fails with NameNotFoundException when the manifest does not declare
     * it. This stand-in never completes a download (its licensing server always refuses), so a
     * download is always still required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        ComponentName service = new ComponentName(context, serviceClass);
        context.getPackageManager().getServiceInfo(service, 0);
        context.startService(new Intent().setComponent(service));
        return DOWNLOAD_REQUIRED;
    }
}
