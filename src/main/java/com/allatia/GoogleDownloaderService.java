/*
 * Gives the download service its licence key from a static field; getPublicKey returns null until
 * that field is set.
 */
package com.allatia;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's download service. GooglePlayDownloader sets the licence key from its config before it
 * starts the service.
 */
public class GoogleDownloaderService extends DownloaderService {
    public static String licenseKey;

    @Override
    public String getPublicKey() {
        return licenseKey;
    }
}
