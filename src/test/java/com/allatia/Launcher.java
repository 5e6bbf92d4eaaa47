/*
 * Runs GooglePlayDownloader under Robolectric in the order the system would: create the activity,
 * create and start the service it asked for, answer its bind with that service, then bring the
 * activity to the front and let queued work settle. The test class reuses start for this, and main
 * prints the status text, the panels that are shown, the button label and any permission request.
 */
package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * Starts GooglePlayDownloader as Android would and prints its screen: the README's start command,
 * left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * The host's part: creates the activity, then the service that it starts or binds, brings the
     * activity up and runs the main looper and the AsyncTask work until idle.
     */
    static ServiceController<GoogleDownloaderService> start(ActivityController<GooglePlayDownloader> activity) {
        // AsyncTask background work now runs at once on the calling thread; results posted to the
        // main looper still wait for the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        activity.create();
        // Null when create started no service; the service is built anyway so that the activity's
        // bind always has something to reach.
        Intent started = shadowApp.getNextStartedService();
        ServiceController<GoogleDownloaderService> service =
                Robolectric.buildService(GoogleDownloaderService.class, started).create();
        if (started != null) {
            // Only a started service gets onStartCommand (flags 0, start id 1), which runs the
            // licence check and stores the refusal for the first client.
            service.startCommand(0, 1);
        }
        // Answers the activity's bindService with this service's messenger binder; it must be set
        // before start(), because binding happens when the activity starts.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, GoogleDownloaderService.class), service.get().onBind(started));
        activity.start().postCreate(null).resume().visible();
        // Delivers the bind callback and every message queued so far, including the replayed
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        // Tests then see only services started by later actions, such as the Retry button.
        shadowApp.clearStartedServices();
        return service;
    }

    @Test
    public void main() {
        ActivityController<GooglePlayDownloader> controller = Robolectric.buildActivity(GooglePlayDownloader.class);
        start(controller);
        GooglePlayDownloader activity = controller.get();
        // Null when the activity asked for no permission; it is printed as none.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.downloader_statusText)).getText());
        System.out.println("dashboard: " + shown(activity, R.id.downloader_downloaderDashboard)
                + ", progress: " + shown(activity, R.id.downloader_DashboardProgress)
                + ", cellular panel: " + shown(activity, R.id.downloader_approveCellular));
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.downloader_pauseButton)).getText());
        System.out.println("permissions asked: "
                + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
    }

    private static String shown(GooglePlayDownloader activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
