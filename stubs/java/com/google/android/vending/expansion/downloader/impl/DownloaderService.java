// Stand-in for the Play APK-expansion downloader library, which no registry here serves: only what the app calls.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.LicensingServer;

/**
 * The download service. It takes the proxy's requests and reports its state to the client. Every
 * download first asks the licensing server, with the app's key, which files to fetch.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    onClientUpdated(msg.replyTo);
                    break;
            }
        }
    });
    private Messenger client;
    /** 0 until a download has been asked for. */
    private int state;
    private int flags;

    /**
     * Only the key is required here; the library's DownloaderService also makes subclasses supply
     * getSALT and getAlarmReceiverClassName.
     */
    public abstract String getPublicKey();

    public int getDownloadFlags() {
        return flags;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    @Override
    public void requestPauseDownload() {
        report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        // The server's answer names the files to fetch; its stand-in refuses, so none is fetched.
        if (!LicensingServer.allowsAccess(getPublicKey())) {
            report(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    @Override
    public void setDownloadFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        client = clientMessenger;
        if (state != 0) {
            report(state);
        }
    }

    private void report(int newState) {
        state = newState;
        if (client != null) {
            try {
                // The state travels in arg1 of a message whose what is 0, which only this stub's
                // client understands; the library puts it in a Bundle.
                client.send(Message.obtain(null, 0, newState, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
