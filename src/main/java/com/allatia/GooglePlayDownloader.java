/*
 * Gates the game's start on its Google Play expansion files, downloading them first when they are
 * missing. onCreate decodes a config from manifest metadata, builds the main and patch file
 * records and saves their OBB paths to shared preferences. It then picks one path: start the
 * download service, request a storage permission, or verify the files. The download service talks
 * back through a stub that is connected in onStart and disconnected in onStop. It reports state
 * and progress through the IDownloaderClient callbacks, which redraw the dashboard. The one pause
 * button is rewired for each phase: pause or resume, cancel verification, retry, or play.
 */
package com.allatia;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Hashtable;

/**
 * Activity that is both the downloader's UI and its client, so the download service's callbacks
 * land on this instance.
 */
public class GooglePlayDownloader extends Activity implements IDownloaderClient {

    final String logTag = "Downloader";
    private GooglePlayDownloader activity;

    private View downloaderDashboard;
    private View approveCellularView;
    private TextView statusText;
    private TextView progressAsFractionText;
    private TextView progressAsPercentageText;
    private TextView progressAverageSpeedText;
    private TextView progressTimeRemainingText;
    private ProgressBar progressBar;

    private Button pauseButton;
    private Button wifiSettingsButton;

    StorageManager storageManager;
    WifiManager.WifiLock wifiLock;

    /**
     * Last download state shown, also set to STATE_COMPLETED or STATE_IDLE by the verification
     * task, and read by CallExtension.
     */
    private int currentState;
    /**
     * Cancel flag for the background verification, reset in onPreExecute and set by the cancel
     * click or onDestroy; the worker checks it once before each file.
     */
    private boolean validationCancelled;

    private IDownloaderService downloaderService;
    private IStub downloaderStub;

    private ExpansionFile[] expansionFiles;

    /**
     * True only when onCreate found the files complete; a successful verification then launches
     * the game at once instead of showing a play button.
     */
    boolean launchGameWhenValid = false;

    /**
     * Raw key to value map built by loadConfig; it stays null if the metadata could not be read,
     * which getConfigValue absorbs.
     */
    private Hashtable configMap;

    final String resumeLabel = "Resume";
    final String pauseLabel = "Pause";

    private static final int READ_PERMISSION_REQUEST_CODE = 1;
    private static final int WRITE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Immutable record of one expansion file; a fileVersion of 0 marks a file the app does not
     * use, and the checks skip it.
     */
    private static class ExpansionFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;

        ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }
    }

    private static final float PROGRESS_EPSILON = 0.005f;

    /**
     * Looks up resources by name at run time rather than through generated ids; a lookup that
     * fails or throws yields 0, which the callers pass on unchecked.
     */
    private int getResourceId(String pResourceName, String pResourceType) {
        int id = 0;
        try {
            id = getResources().getIdentifier(pResourceName, pResourceType, getPackageName());

        } catch (Exception e) {
            log(e.getMessage());
        }
        return id;
    }

    // Update the UI state to be up to date with where it should be
    private void setDownloadState(int state) {
        // Only a real change rewrites the status text, so repeated callbacks with the same state
        // cost nothing.
        if (currentState != state) {
            currentState = state;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(state));
        }
    }

    /**
     * Records where the library expects an expansion file, so other code can find it; files with
     * version 0 are skipped, and with this setup that means the patch file.
     */
    private void saveObbPath(ExpansionFile xf) {
        if (xf.fileVersion > 0) {

            String fileName = Helpers.getExpansionAPKFileName(this,
                    xf.isMain, xf.fileVersion);

            System.out.println("obb filename: " + fileName);

            final SharedPreferences sp = getSharedPreferences("shared_settings", MODE_PRIVATE);

            String savePath = Helpers.generateSaveFileName(this, fileName);

            System.out.println("obb path: " + savePath);

            // this saves the obb path into the shared preferences
            SharedPreferences.Editor spEdit = sp.edit();
            // The key is obb_path_main or obb_path_patch, so the main and patch entries never
            // overwrite each other.
            spEdit.putString("obb_path_" + (xf.isMain ? "main" : "patch"),
                    savePath);
            // commit writes synchronously, so the path is stored before onCreate goes on.
            spEdit.commit();

        }
    }

    public static void log(String pMessage) {
        System.out.println("GooglePlayDownloader: " + pMessage);
    }

    /**
     * Keeps the paused field and the button label in step; the label names the action a click will
     * take, so a paused download shows the resume label.
     */
    private void setPauseButtonState(boolean paused) {
        log("setButtonPausedState(" + (paused ? "true" : "false") + ")");
        this.paused = paused;

        pauseButton.setText(this.paused ? resumeLabel : pauseLabel);
    }

    /**
     * Undoes the config encoding in two stages: each ASCII letter is rotated by 13 places, case
     * kept, and other characters pass through; the result is then Base64-decoded and turned into a
     * String.
     */
    private String decodeRot13Base64(String pCodedText) {
        StringBuilder lStringBuilder = new StringBuilder();

        for (int i = 0; i < pCodedText.length(); i++) {
            int lCurrentChar = (int) pCodedText.charAt(i);

            // Letters a to m move forward 13 and n to z move back 13, so applying the rotation
            // twice gives back the input; the two upper-case branches do the same for A to Z.
            if (lCurrentChar >= (int) 'a' && lCurrentChar <= (int) 'm') {
                lCurrentChar += 13;
                lCurrentChar = (char) lCurrentChar;

            } else if (lCurrentChar >= (int) 'n'
                    && lCurrentChar <= (int) 'z') {
                lCurrentChar -= 13;
                lCurrentChar = (char) lCurrentChar;
            } else if (lCurrentChar >= (int) 'A'
                    && lCurrentChar <= (int) 'M') {
                lCurrentChar += 13;
                lCurrentChar = (char) lCurrentChar;
            } else if (lCurrentChar >= (int) 'N'
                    && lCurrentChar <= (int) 'Z') {
                lCurrentChar -= 13;
                lCurrentChar = (char) lCurrentChar;
            }
            lStringBuilder.append((char) lCurrentChar);
        }
        // Base64.DEFAULT tolerates line breaks in the input; malformed input throws, and the catch
        // in loadConfig handles it.
        byte[] lByteResult = Base64.decode(lStringBuilder.toString(),
                Base64.DEFAULT);
        return new String(lByteResult);
    }

    /**
     * Reads the encoded com.allatia.config manifest entry, decodes it and fills configMap; a
     * missing entry or a decode failure is only logged.
     */
    private void loadConfig() {
        // Dig out the manifest meta data for config elements
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    this.getComponentName().getPackageName(),
                    PackageManager.GET_META_DATA);
            String lCodedConfig = (String) ai.metaData.get("com.allatia.config");

            log("CodedConfig = '" + lCodedConfig + "'");

            String lDecodedConfig = decodeRot13Base64(lCodedConfig);
            log("DecodedConfig = '" + lDecodedConfig + "'");

            // Entries are separated by ';' and each is key=value, so a decoded "a=1;b=2" yields
            // the keys a and b with the values 1 and 2.
            String[] lRotationSplit = lDecodedConfig.split(";");

            String[] lLineSplit;

            configMap = new Hashtable();

            for (String iCurentString : lRotationSplit) {
                try {
                    // Line breaks are stripped so that entries spread over several lines still
                    // parse; an entry with no '=' throws on the index [1] and is skipped by the
                    // empty catch.
                    lLineSplit = iCurentString.replace("\n", "")
                            .replace("\r", "").split("=");
                    log("Key: " + lLineSplit[0] + " value: "
                            + lLineSplit[1]);
                    // Only the first two parts are kept, so for x=y=z the key x gets y; a repeated
                    // key keeps its last value.
                    configMap.put(lLineSplit[0], lLineSplit[1]);
                } catch (Exception lEx) {
                }
            }
        } catch (Exception lEx) {
            log(lEx.getMessage());
            log("Config) = ''");

        }
    }

    /**
     * finish removes this activity, so going back from the game does not return to the downloader.
     */
    private void launchGame() {
        log("LaunchTheGame");
        startActivity(new Intent(this, JNexusInterface.class));
        finish();
    }

    private boolean paused;

    /**
     * Expects exactly two entries, index 0 being main and index 1 being patch, as built in
     * onCreate.
     */
    private void saveObbPaths() {
        saveObbPath(expansionFiles[0]);
        saveObbPath(expansionFiles[1]);
    }

    /**
     * Inflates the dashboard and binds every view and listener. It is run again after a download
     * starts, which replaces the views and resets the pause button's listener.
     */
    private void initLayout() {
        // Set up the layout.
        log("LoadUI()");
        setContentView(getResourceId("downloader_main", "layout"));

        progressBar = findViewById(getResourceId("downloader_progressBar", "id"));
        statusText = findViewById(getResourceId("downloader_statusText", "id"));
        progressAsFractionText = findViewById(getResourceId("downloader_progressAsFraction", "id"));
        progressAsPercentageText = findViewById(getResourceId("downloader_progressAsPercentage", "id"));
        progressAverageSpeedText = findViewById(getResourceId("downloader_progressAverageSpeed", "id"));
        progressTimeRemainingText = findViewById(getResourceId("downloader_progressTimeRemaining", "id"));
        downloaderDashboard = findViewById(getResourceId("downloader_downloaderDashboard", "id"));
        approveCellularView = findViewById(getResourceId("downloader_approveCellular", "id"));
        pauseButton = findViewById(getResourceId("downloader_pauseButton", "id"));
        wifiSettingsButton = findViewById(getResourceId("downloader_wifiSettingsButton", "id"));

        // Initial pause and resume handler; it is replaced when verification starts and again when
        // the state becomes STATE_DOWNLOADING.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                log("Onclick Cancel");
                // Decides from the paused field, not from the label; with no connected service the
                // request is skipped, but the state below still flips.
                if (paused) {
                    if (downloaderService != null) {
                        downloaderService.requestContinueDownload();
                        log("Onclick Cancel - Resume");
                    }
                } else {
                    if (downloaderService != null) {
                        downloaderService.requestPauseDownload();
                        log("Onclick Cancel - Pause");
                    }
                }
                // The toggle is done locally at once; the next onDownloadStateChanged call then
                // sets the state the service reports.
                setPauseButtonState(!paused);
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                log("mWiFiSettingsButton.onclick");
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Approves cellular data: it sets the flag, resumes the download and hides the prompt.
        Button resumeOnCell = findViewById(getResourceId("downloader_resumeOverCellular", "id"));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                log("resumeOnCell.onclick");
                downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloaderService.requestContinueDownload();
                approveCellularView.setVisibility(View.GONE);
            }
        });

    }

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST_CODE);
    }

    private void requestReadStoragePermission() {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSION_REQUEST_CODE);
    }

    /**
     * Hook for the hosting runtime's extension calls. It answers NOTREADY only for
     * Downloader_Status (any case) while the state is not STATE_COMPLETED, and NOTPROCESSED
     * otherwise, including a completed status query.
     */
    public String CallExtension(Object parameter, String pCommandName,
                                String pArgumentList) {

        if (pCommandName.compareToIgnoreCase("Downloader_Status") == 0
                && currentState != IDownloaderClient.STATE_COMPLETED) {
            return "NOTREADY";
        }
        return "NOTPROCESSED";

    }

    /**
     * Fails on the first file with a version above 0 that is absent or differs from its expected
     * size. Files with version 0 are ignored, so with a main version of 0 this returns true.
     */
    boolean checkExpansionFilesDelivered() {
        for (ExpansionFile expansionFile : expansionFiles) {
            String fileName = Helpers.getExpansionAPKFileName(this, expansionFile.isMain, expansionFile.fileVersion);
            if (!Helpers.doesFileExist(this, fileName, expansionFile.fileSize, false)) {
                if (expansionFile.fileVersion > 0) {
                    log(fileName + " not delivered.");
                    return false;
                }
            }
        }
        log("Expansion files are delivered OK.");
        return true;
    }

    /**
     * Returns the value for pName, or "" when the key is absent (get returns null and toString
     * throws) or when configMap was never built.
     */
    public String getConfigValue(String pName) {
        String lConfigValue;
        try {
            lConfigValue = configMap.get(pName).toString();
        } catch (Exception pExc) {
            log(pExc.getMessage());
            log("ReadConfig('" + pName + "') = ''");
            lConfigValue = "";

        }
        return lConfigValue;
    }

    /**
     * Unlike checkExpansionFilesDelivered, this looks at every file, including version-0 ones, and
     * depends only on the library's file status.
     */
    boolean allFilesCompleted() {
        for (ExpansionFile expansionFile : expansionFiles) { //Check each of the expansion files
            String fileName = Helpers.getExpansionAPKFileName(this, expansionFile.isMain, expansionFile.fileVersion);
            // A file that exists but cannot be read cannot be used yet
            if (Helpers.getFileStatus(this, fileName) == Helpers.FS_CANNOT_READ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies the expansion files off the UI thread and then switches the dashboard to launch,
     * play or retry. onPreExecute and onPostExecute run on the UI thread around doInBackground.
     */
    void validateExpansionFiles() {
        log("Validating files");
        Context context = this;
        new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                // Uses the same existence and size test as checkExpansionFilesDelivered, file by
                // file, so the cancel check sits between files.
                for (ExpansionFile expansionFile : expansionFiles) {
                    // Raised by the Cancel button or onDestroy. A cancelled check counts as failed.
                    if (validationCancelled) {
                        return false;
                    }
                    String fileName = Helpers.getExpansionAPKFileName(context, expansionFile.isMain, expansionFile.fileVersion);
                    log("fileName is " + fileName);
                    log("xf.mIsMain is " + expansionFile.isMain);
                    log("xf.mFileVersion is " + expansionFile.fileVersion);
                    log("xf.mFileSize is " + expansionFile.fileSize);

                    // A missing or wrongly sized file fails only when its version is above 0;
                    // unused version-0 files pass.
                    if (!Helpers.doesFileExist(context, fileName, expansionFile.fileSize, false))
                        if (expansionFile.fileVersion > 0) {
                            return false;
                        }

                    Helpers.generateSaveFileName(context, fileName);
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... progress) {
                activity.onDownloadProgress(progress[0]);
                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A cancelled run returns false too, so it lands in the failure branch and shows
                // Retry.
                if (result) {
                    log("onPostExecute(" + result + ")");
                    // Set directly rather than through setDownloadState, so the status text is not
                    // rewritten here; CallExtension will now report this state as complete.
                    currentState = IDownloaderClient.STATE_COMPLETED;

                    if (launchGameWhenValid) {
                        // Cleared first: onCreate and onStart both validate, and only one may launch.
                        launchGameWhenValid = false;
                        launchGame();
                        return;
                    } else {
                        log("downloader_text_validation_complete");
                        downloaderDashboard.setVisibility(View.VISIBLE);
                        approveCellularView.setVisibility(View.GONE);
                        statusText.setText(getResourceId("downloader_text_validation_complete", "string"));

                        // The pause button now starts the game, and the progress area is hidden.
                        pauseButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                log("Onclick Launch Ze Game");
                                launchGame();
                            }
                        });

                        View downloaderProgressView = findViewById(getResourceId("downloader_DashboardProgress", "id"));
                        downloaderProgressView.setVisibility(View.GONE);
                        pauseButton.setText(getResourceId("downloader_text_play", "string"));
                    }

                } else {
                    log("downloader_text_validation_failed");
                    downloaderDashboard.setVisibility(View.VISIBLE);
                    approveCellularView.setVisibility(View.GONE);
                    statusText.setText(getResourceId("downloader_text_validation_failed", "string"));

                    // On failure the button becomes Retry, which runs the same service start
                    // sequence that onCreate uses.
                    pauseButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            log("Onclick Cancel Validation");
                            currentState = IDownloaderClient.STATE_IDLE;

                            try {
                                Intent launchIntent = getIntent();
                                // Targets this activity's class with the launch intent's action
                                // and categories, so tapping the download notification brings this
                                // screen back.
                                Intent intentToLaunchThisActivityFromNotification = new Intent(activity, activity.getClass());
                                // NEW_TASK with CLEAR_TOP brings an existing instance of this
                                // activity forward rather than stacking a new one, which matters
                                // because the intent comes from a notification.
                                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                                if (launchIntent.getCategories() != null) {
                                    for (String category : launchIntent.getCategories()) {
                                        intentToLaunchThisActivityFromNotification.addCategory(category);
                                    }
                                }

                                // Build PendingIntent used to open this activity from
                                // Notification
                                PendingIntent pendingIntent =
                                        PendingIntent.getActivity(
                                                activity,
                                                0, intentToLaunchThisActivityFromNotification,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                // Request to start the download
                                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity,
                                        pendingIntent,
                                        GoogleDownloaderService.class);

                                log("Google Downloader startResult: " + startResult);
                                // The layout is reset only when the service will actually
                                // download, giving a fresh dashboard for the progress callbacks.
                                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                                    initLayout();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                log("Cannot find own package! MAYDAY!");
                                e.printStackTrace();
                            }
                        }
                    });

                    pauseButton.setText("Retry");
                }


                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // Cleared on each run, so a cancel from an earlier run cannot stop this one.
                validationCancelled = false;
                downloaderDashboard.setVisibility(View.VISIBLE);
                approveCellularView.setVisibility(View.GONE);
                statusText.setText(getResourceId("downloader_text_verifying_download", "string"));
                // While verifying, the button only raises the cancel flag; the worker acts on it
                // at its next file.
                pauseButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        log("Onclick Cancel Validation");
                        validationCancelled = true;
                    }
                });

                pauseButton.setText(getResourceId("downloader_text_button_cancel_verify", "string"));

                super.onPreExecute();
            }
        }.execute(new Object());
    }

    public GooglePlayDownloader() {
        super();

    }

    /**
     * Decides at start-up whether to download, ask for storage access or verify, after loading the
     * config and the expansion file description.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate()");

        activity = this;

        // Must run before the license key is read below, since getConfigValue reads the map this
        // builds.
        loadConfig();

        // The license key is passed to the download service through a static field, so it must be
        // set before that service is started below.
        GoogleDownloaderService.licenseKey = getConfigValue("game.licensekey");

        // Keeps Wi-Fi on while this activity lives; onDestroy releases it, so the two calls must
        // stay paired.
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock("examplestudio_downloader");
        wifiLock.acquire();

        ApplicationInfo ai;

        try {
            ai = getPackageManager().getApplicationInfo(
                    this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            ai = null;
            e1.printStackTrace();
        }
        Bundle lMetaData = ai.metaData;

        // Each metadata read sits in its own try, so a missing key leaves the value at 0 and marks
        // the file as unused.
        int mainVersion = 0;
        try {
            mainVersion = lMetaData.getInt("expansion.main.version");
        } catch (Exception pEx) {
        }

        long mainSize = 0;
        try {
            mainSize = lMetaData.getInt("expansion.main.size");
        } catch (Exception pEx) {
        }

        // The patch entry has version 0, so every check skips it and only the main file is
        // downloaded or verified.
        expansionFiles = new ExpansionFile[]{
                new ExpansionFile(true, mainVersion, mainSize),
                new ExpansionFile(false, 0, 0L)
        };

        // Runs before any download, so the expected paths are stored even when the files are not
        // there yet.
        saveObbPaths();

        // The stub must exist before onStart, which connects it so that service callbacks reach
        // this activity.
        downloaderStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
        initLayout();

        // Missing files lead to a download, and launchGameWhenValid is cleared so that a later
        // successful verification shows a play button instead of launching.
        if (!checkExpansionFilesDelivered()) {
            launchGameWhenValid = false;
            // The service is started only when the OBB location is writable; otherwise, on Android
            // 6.0 and later, storage access is requested at run time.
            if (Helpers.canWriteOBBFile(this)) {
                try {

                    Intent launchIntent = getIntent();
                    Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }

                    // Build PendingIntent used to open this activity from
                    // Notification
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(
                                    this,
                                    0, intentToLaunchThisActivityFromNotification,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    // Request to start the download
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                            pendingIntent,
                            GoogleDownloaderService.class);
                    log("Google Downloader startResult: " + startResult);
                    // NO_DOWNLOAD_REQUIRED means the service has nothing to fetch; for any other
                    // result the dashboard is rebuilt for the progress updates.
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        initLayout();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    log("Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestWriteStoragePermission();
                }
            }
        } else if (!allFilesCompleted()) {
            // This branch is reached when the files are present at the right size but the library
            // reports that one cannot be read, so read access is requested if it has not been
            // granted.
            log("Cannot read APKx File.  Permission Perhaps?");

            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                log("Need Permission!");
                requestReadStoragePermission();
            }
        } else {
            // Files are present and readable: verify them, then launch the game without waiting
            // for a click.
            launchGameWhenValid = true;
            validateExpansionFiles();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the acquire in onCreate.
        wifiLock.release();
        log("GooglePlayDownloader onDestroy()");
        // Stops a running verification at its next file, so it does not go on after the activity
        // is gone.
        validationCancelled = true;
        super.onDestroy();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The speed is shown with one decimal, so 12.345 shows as 12.3 kbps.
        progressAverageSpeedText.setText(String.format("%.1f", progress.mCurrentSpeed) + " kbps");
        progressTimeRemainingText.setText(Helpers.getTimeRemaining(progress.mTimeRemaining));

        // Shifting by 8 divides by 256 so that byte counts beyond the int range fit the
        // ProgressBar; a total of 3,000,000,000 becomes 11,718,750. Max and progress are scaled
        // alike, so the ratio is kept.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer percentage, rounded down: 750 of 1000 bytes shows 75%.
        progressAsPercentageText.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal) + "%");
        progressAsFractionText.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Updates the status text first; the switch then works out the dashboard visibility, the
        // cellular prompt, pause state and progress mode.
        setDownloadState(newState);
        boolean hideDashboard = false;
        boolean showCellMessage = false;
        // This local shadows the paused field. The listener below therefore reads the field
        // through GooglePlayDownloader.this, and setPauseButtonState at the end copies the local
        // into the field.
        boolean paused = false;
        boolean indeterminate = true;

        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                log("onDownloadStateChanged(STATE_IDLE)");
                break;
            // Falls through into STATE_FETCHING_URL, so connecting logs both lines and, like
            // fetching, keeps the bar indeterminate.
            case IDownloaderClient.STATE_CONNECTING:
                log("onDownloadStateChanged(STATE_CONNECTING)");
            case IDownloaderClient.STATE_FETCHING_URL:
                log("onDownloadStateChanged(STATE_FETCHING_URL)");
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                log("onDownloadStateChanged(STATE_DOWNLOADING)");
                // Puts the pause and resume handler back, since verification may have turned the
                // button into a cancel, retry or play button.
                pauseButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        log("Onclick Cancel");
                        // Reads the field, not the local paused of the enclosing method, which
                        // holds only its value at the time of the callback.
                        if (GooglePlayDownloader.this.paused) {
                            if (downloaderService != null) {
                                downloaderService.requestContinueDownload();
                                log("Onclick Cancel - Resume");
                            }
                        } else {
                            if (downloaderService != null) {
                                downloaderService.requestPauseDownload();
                                log("Onclick Cancel - Pause");
                            }
                        }
                        setPauseButtonState(!GooglePlayDownloader.this.paused);
                    }
                });
                indeterminate = false;
                break;

            // launchGameWhenValid is cleared, so the verification started here ends with a play
            // button rather than an automatic launch.
            case IDownloaderClient.STATE_COMPLETED:
                log("onDownloadStateChanged(STATE_COMPLETED)");
                launchGameWhenValid = false;
                View downloaderProgressView = findViewById(getResourceId("downloader_DashboardProgress", "id"));
                downloaderProgressView.setVisibility(View.GONE);
                // The downloaded files are verified before the game can start; onPreExecute makes
                // the dashboard visible again, although hideDashboard hides it below.
                validateExpansionFiles();
                hideDashboard = true;
                indeterminate = false;
                break;

            // Falls through to the Wi-Fi-disabled case; both hide the dashboard, show the cellular
            // approval prompt and mark the download paused.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                log("onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION)");
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                log("onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION)");
                hideDashboard = true;
                showCellMessage = true;
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                log("onDownloadStateChanged(STATE_PAUSED_BY_REQUEST)");
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
                log("onDownloadStateChanged(STATE_PAUSED_ROAMING)");
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                log("onDownloadStateChanged(STATE_PAUSED_SDCARD_UNAVAILABLE)");
                paused = true;
                indeterminate = false;
                break;

            // The four failure states fall through to one handler, each logging its own line and
            // the ones below it, and all end with the dashboard hidden and the download paused.
            case IDownloaderClient.STATE_FAILED_CANCELED:
                log("onDownloadStateChanged(STATE_FAILED_CANCELED)");
            case IDownloaderClient.STATE_FAILED:
                log("onDownloadStateChanged(STATE_FAILED)");
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                log("onDownloadStateChanged(STATE_FAILED_FETCHING_URL)");
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                log("onDownloadStateChanged(STATE_FAILED_UNLICENSED)");
                hideDashboard = true;
                paused = true;
                indeterminate = false;
                break;

            // An unknown state is treated as paused with an indeterminate bar.
            default:
                log("onDownloadStateChanged(unknown)");

                paused = true;
                indeterminate = true;
                break;
        }

        // Visibility is changed only on a real difference, which avoids needless relayouts for
        // repeated callbacks.
        int newDashboardVisibility = hideDashboard ? View.GONE : View.VISIBLE;
        if (downloaderDashboard.getVisibility() != newDashboardVisibility) {
            downloaderDashboard.setVisibility(newDashboardVisibility);
        }

        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (approveCellularView.getVisibility() != cellMessageVisibility) {
            approveCellularView.setVisibility(cellMessageVisibility);
        }


        progressBar.setIndeterminate(indeterminate);
        // Also writes the local paused into the field that the click handlers read.
        setPauseButtonState(paused);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        log("onServiceConnected(" + m + ")");
        // Wraps the service's Messenger in a proxy, which is what the pause, resume and cellular
        // requests go through.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        // Gives the service this client's messenger, so progress and state callbacks reach this
        // activity.
        downloaderService.onClientUpdated(downloaderStub.getMessenger());
    }

    @Override
    public void onStart() {
        log("GooglePlayDownloader onStart()");
        // Connecting on each start pairs with the disconnect in onStop, so callbacks are bound
        // only while the activity is visible.
        if (null != downloaderStub) {
            downloaderStub.connect(this);
        }
        super.onStart();

        // Verification runs on each start, including the first, right after onCreate has chosen
        // its branch.
        validateExpansionFiles();
    }

    @Override
    public void onStop() {
        // Unbinds from the service while the activity is not visible; downloading is left to the
        // service.
        if (null != downloaderStub) {
            log("onStop()");
            downloaderStub.disconnect(this);
        }
        super.onStop();
    }
}
