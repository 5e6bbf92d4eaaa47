// Stand-in for the Play APK-expansion downloader library, which no registry here serves: only what the app calls.
package com.google.android.vending.expansion.downloader;

/**
 * How far a download has come.
 */
public class DownloadProgressInfo {
    /** Bytes. */
    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds. */
    public long mTimeRemaining;
    /** KB/s. */
    public float mCurrentSpeed;
}
