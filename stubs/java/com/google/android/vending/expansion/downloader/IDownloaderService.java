// Stand-in for the Play APK-expansion downloader library, which no registry here serves: only what the app calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The requests a client sends to the download service.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send its state from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
