/*
 * Checks GooglePlayDownloader's start-up choices and its download screen under Robolectric.
 * Start-up depends on whether the main expansion file is present at the exact size and whether
 * write access is granted, and each state, progress report and button press changes the views.
 * Each test starts the activity through Launcher.start, which also creates the download service
 * and connects its binder to the activity's bind. From then on, requests and states travel as
 * messages on the main looper, so tests idle that looper before reading the screen. The stub
 * licensing server refuses every key, so every real download attempt ends in the unlicensed state.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<GooglePlayDownloader> controller =
            Robolectric.buildActivity(GooglePlayDownloader.class);
    /**
     * get() gives the activity before any lifecycle call, so the tests read views only after
     * Launcher.start or create has run.
     */
    private final GooglePlayDownloader activity = controller.get();

    /** The manifest declares the main file as version 1 of 1024 bytes. */
    private void placeMainFile(long size) throws IOException {
        // Uses the same Helpers path the start-up check reads; with these stubs that is external
        // storage plus Android/obb/<package>/.
        File file = new File(Helpers.generateSaveFileName(app, "main.1.com.allatia.obb"));
        // The obb folder need not exist in a fresh sandbox, and RandomAccessFile does not create
        // missing parent folders.
        file.getParentFile().mkdirs();
        try (RandomAccessFile obb = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its length without writing content, and length is all the
            // stub's doesFileExist compares.
            obb.setLength(size);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String stateText(int state) {
        // Compares against the resource text for the state rather than a copied literal; a state
        // outside 1..14 maps to the unknown-state text.
        return app.getString(Helpers.getDownloaderStringResourceIDFromState(state));
    }

    @Test
    public void missingFileStartsTheServiceWhoseLicenceIsRefused() {
        // With write access granted, start-up does not ask for permission and starts the download
        // service instead; Launcher then runs that service's start command, which the stub
        // licensing server refuses.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Launcher.start(controller);

        assertTrue(app.getSharedPreferences("shared_settings", 0).getString("obb_path_main", "")
                .endsWith("/Android/obb/com.allatia/main.1.com.allatia.obb"));
        // The refusal came in onStartCommand, before any client was known, so the service stored
        // it; onClientUpdated replays it once the activity's messenger arrives, and Launcher's
        // idle delivers it.
        assertEquals(stateText(IDownloaderClient.STATE_FAILED_UNLICENSED), text(R.id.downloader_statusText));
        assertEquals(View.GONE, visibility(R.id.downloader_downloaderDashboard));
        assertEquals("NOTREADY", activity.CallExtension(null, "downloader_status", ""));
    }

    @Test
    public void withoutWriteAccessItAsksAndRetryStartsTheService() {
        // Write access is not granted here, so start-up asks for it instead of starting a
        // download.
        Launcher.start(controller);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(app.getString(R.string.downloader_text_validation_failed), text(R.id.downloader_statusText));
        assertEquals("Retry", text(R.id.downloader_pauseButton));

        // Launcher cleared the services started earlier, so the next started service can only come
        // from this Retry click.
        activity.findViewById(R.id.downloader_pauseButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GoogleDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void fileInPlaceStartsTheGame() throws IOException {
        // 1024 bytes is exactly the declared size, so no download is needed and the game starts
        // straight away.
        placeMainFile(1024);
        Launcher.start(controller);

        assertEquals(JNexusInterface.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The game is the only activity launched, and the downloader finishes itself instead of
        // staying behind it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileOfAnotherSizeCountsAsMissing() throws IOException {
        // One byte short fails the exact length check, so the missing-file path runs, and with no
        // write access it begins by asking for it.
        placeMainFile(1023);
        Launcher.start(controller);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void progressIsShownInFigures() {
        Launcher.start(controller);
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // Worked example: the bar counts in 256-byte units (2097152 / 256 = 8192, 524288 / 256 =
        // 2048), the percentage is 524288 * 100 / 2097152 = 25, and with this Helpers 65000 ms
        // reads 1:05 and the fraction reads 0.50MB / 2.00MB.
        progress.mOverallTotal = 2097152;
        progress.mOverallProgress = 524288;
        progress.mTimeRemaining = 65000;
        progress.mCurrentSpeed = 1.5f;
        activity.onDownloadProgress(progress);

        ProgressBar bar = activity.findViewById(R.id.downloader_progressBar);
        assertEquals(8192, bar.getMax());
        assertEquals(2048, bar.getProgress());
        assertEquals("25%", text(R.id.downloader_progressAsPercentage));
        assertEquals("1.5 kbps", text(R.id.downloader_progressAverageSpeed));
        // Time and fraction are checked against Helpers output, so these asserts follow whatever
        // format Helpers produces.
        assertEquals(Helpers.getTimeRemaining(65000), text(R.id.downloader_progressTimeRemaining));
        assertEquals(Helpers.getDownloadProgressString(524288, 2097152), text(R.id.downloader_progressAsFraction));
    }

    @Test
    public void statesShowTheirPanelsAndCompletionEndsAtPlay() throws IOException {
        Launcher.start(controller);

        // States go straight into the client callback and skip the service, so the views change
        // without any looper idle.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.GONE, visibility(R.id.downloader_downloaderDashboard));
        assertEquals(View.VISIBLE, visibility(R.id.downloader_approveCellular));
        assertEquals("Resume", text(R.id.downloader_pauseButton));

        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(stateText(IDownloaderClient.STATE_DOWNLOADING), text(R.id.downloader_statusText));
        assertEquals(View.VISIBLE, visibility(R.id.downloader_downloaderDashboard));
        assertEquals(View.GONE, visibility(R.id.downloader_approveCellular));
        assertEquals("Pause", text(R.id.downloader_pauseButton));

        activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        assertEquals(View.GONE, visibility(R.id.downloader_downloaderDashboard));

        // Completion checks the file on disk, so it must already be in place at 1024 bytes; the
        // idle runs the main-looper work that completion queued before the completed text is read.
        placeMainFile(1024);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.downloader_text_validation_complete), text(R.id.downloader_statusText));
        assertEquals(View.VISIBLE, visibility(R.id.downloader_downloaderDashboard));
        assertEquals(View.GONE, visibility(R.id.downloader_DashboardProgress));
        assertEquals("Play", text(R.id.downloader_pauseButton));
        assertEquals("NOTPROCESSED", activity.CallExtension(null, "Downloader_Status", ""));

        // After completion the same button reads Play and launches the game.
        activity.findViewById(R.id.downloader_pauseButton).performClick();
        assertEquals(JNexusInterface.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseAndResumeGoThroughTheService() {
        Launcher.start(controller);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);

        // Pause goes to the service as MSG_REQUEST_PAUSE, and the service answers with
        // STATE_PAUSED_BY_REQUEST as another message; both hops run on the main looper, hence the
        // idle.
        activity.findViewById(R.id.downloader_pauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stateText(IDownloaderClient.STATE_PAUSED_BY_REQUEST), text(R.id.downloader_statusText));
        assertEquals("Resume", text(R.id.downloader_pauseButton));

        // Resume sends MSG_REQUEST_CONTINUE, the service asks the stub licensing server again, and
        // the refusal comes back.
        activity.findViewById(R.id.downloader_pauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stateText(IDownloaderClient.STATE_FAILED_UNLICENSED), text(R.id.downloader_statusText));
    }

    @Test
    public void cellularPanelSetsTheFlagOrOpensWifiSettings() {
        ServiceController<GoogleDownloaderService> service = Launcher.start(controller);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);

        activity.findViewById(R.id.downloader_resumeOverCellular).performClick();
        // The panel hides at once, but the flag reaches the service only as MSG_SET_FLAGS, which
        // runs during the idle.
        assertEquals(View.GONE, visibility(R.id.downloader_approveCellular));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, service.get().getDownloadFlags());

        activity.findViewById(R.id.downloader_wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void encodedConfigGivesItsValuesAndTheLicenceKey() {
        // ROT13 over Base64 of "game.licensekey=test-key;mode=demo;junk;a=b=c".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.allatia.config",
                        "M2SgMF5fnJAyoaAyn2I5CKEyp3Dgn2I5B21iMTH9MTIgomgdqJ5eB2R9Lw1w");
        // The meta-data must be in place before create, which reads it and sets the static licence
        // key; being static, the key outlives this activity.
        controller.create();

        assertEquals("test-key", GoogleDownloaderService.licenseKey);
        assertEquals("demo", activity.getConfigValue("mode"));
        // a=b=c yields b, not b=c, and an entry with no '=' reads the same as an absent key,
        // giving an empty string.
        assertEquals("b", activity.getConfigValue("a"));
        assertEquals("", activity.getConfigValue("junk"));
        assertEquals("", activity.getConfigValue("unknown"));
    }

    @Test
    public void stopUnbindsAndStartBindsAndValidatesAgain() {
        Launcher.start(controller);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);

        controller.pause().stop();
        // Pausing and stopping releases the binding, leaving no bound connection and one unbound.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Restarting binds again and reruns the start-up checks; write access is still not
        // granted, so validation fails again and the button offers Retry.
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(app.getString(R.string.downloader_text_validation_failed), text(R.id.downloader_statusText));
        assertEquals("Retry", text(R.id.downloader_pauseButton));
    }
}
