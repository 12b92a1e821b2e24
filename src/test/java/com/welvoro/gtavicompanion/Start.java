/*
 * The app's start on this machine: Robolectric plays Android and launches the manifest's launcher
 * activity, while the stub release server offers release 1.1.0 (the APK that aapt made). It
 * prints the title and message of the dialog that the app then shows. The tests launch the app
 * through it too.
 */
package com.welvoro.gtavicompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updates.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (ReleaseServer server = new ReleaseServer(
            "1.1.0", "A refreshed offline guide.", new File("target/companion.apk"))) {
            launch();
            AlertDialog offer = dialog();
            System.out.println(shadowOf(offer).getTitle() + "\n" + shadowOf(offer).getMessage());
        }
    }

    /** Starts the activity that the launcher intent names, as Android does on a tap. */
    static ActivityController<? extends MainActivity> launch() throws Exception {
        ReleaseServer.gateway();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends MainActivity> app = Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class),
            launcher).setup();
        settle();
        return app;
    }

    /**
     * Runs what waits on the main thread, such as a dialog's click, then waits for the updater's
     * threads and runs what they posted.
     */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("release-")) {
                thread.join(30_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }
}
