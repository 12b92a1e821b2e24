/*
 * Drives ReleaseUpdater's update flow under Robolectric, from the launch check through the
 * installer's report. Each test starts a ReleaseServer with one release, launches the app through
 * Start, clicks dialog buttons and then checks the dialogs, toasts, started intents and the
 * ReleaseUpdater.STORE preferences. Before each test the installed app is given SIGNER as its
 * signer. serve wraps the server's dispatcher so that any file in the cache directory parses as
 * incomingVersion signed by incomingSigner, which lets tests steer the version and signer checks.
 */
package com.welvoro.gtavicompanion;

import static com.welvoro.gtavicompanion.Start.dialog;
import static com.welvoro.gtavicompanion.Start.launch;
import static com.welvoro.gtavicompanion.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import updates.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Signs the installed app, and by default the downloaded APK as well, so both signers match
     * unless a test swaps incomingSigner.
     */
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
    /**
     * Toast text that a launch shows when no usable release metadata is reached and none is kept.
     */
    private static final String UNAVAILABLE = "Update check unavailable. The offline guide is ready.";
    /**
     * The reason that assertFailure expects when the downloaded APK's version code or signer is
     * rejected.
     */
    private static final String MISMATCH =
        "The APK does not match the published version and installed signing identity.";

    /**
     * The preferences below are the store that ReleaseUpdater and InstallResultActivity write; the
     * tests read the keys "release", "target", "session" and "failure".
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final PackageManager packages = context.getPackageManager();
    private final SharedPreferences state =
        context.getSharedPreferences(ReleaseUpdater.STORE, Context.MODE_PRIVATE);
    /**
     * Null until serve runs, and again after a test closes the server itself; stopServer closes
     * whatever remains.
     */
    private ReleaseServer server;
    /** What Android reads from the downloaded APK. */
    private long incomingVersion = 2;
    private Signature incomingSigner = SIGNER;

    @Before
    public void signInstalledApp() throws Exception {
        // The app is reinstalled with signingInfo set, so that a downloaded APK has an installed
        // signer to be compared with.
        PackageInfo app = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        app.signingInfo = signedBy(SIGNER);
        shadowOf(packages).installPackage(app);
    }

    @After
    public void stopServer() {
        // Skips tests that never served, or that closed and cleared the server themselves.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void launchOffersNewerRelease() throws Exception {
        serve("1.1.0", "Faster maps.");
        launch();
        // "1.0.0" is the installed app's version name, shown beside the served one.
        assertDialog("Update available",
            "Current version: 1.0.0\nLatest version: 1.1.0\n\nWhat’s new\nFaster maps.");
        // The exact served JSON is kept under "release" for later launches.
        assertEquals(server.metadata, state.getString("release", null));
    }

    @Test
    public void offerNeedsNotesPlaceholderAndNewerRelease() throws Exception {
        // Blank notes get the placeholder text.
        serve("1.1.0", "  ");
        launch();
        AlertDialog offer = dialog();
        assertTrue(message(offer).endsWith("\nNo release notes were provided."));

        // serve closes the old server and starts a new one on the same port, so the request count
        // below covers only this launch. Equal versions raise no new dialog, and the earlier offer
        // stays the latest one showing.
        serve("1.0.0", "Same version.");
        launch();
        assertEquals(1, server.server.getRequestCount());
        assertSame(offer, dialog());
    }

    @Test
    public void unavailableCheckOffersKeptReleaseOrToast() throws Exception {
        // No server is listening on the gateway port, so the check fails and only the toast
        // appears.
        launch();
        assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
        assertNull(dialog());

        // The server's metadata is stored as if a former check had kept it; with the server gone,
        // the launch offers that release.
        String kept = serve("1.1.0", "Kept.").metadata;
        server.close();
        server = null;
        state.edit().putString("release", kept).commit();
        launch();
        assertTrue(message(dialog()).endsWith("\nKept."));
    }

    @Test
    public void invalidMetadataIsNotKept() throws Exception {
        String valid = serve("1.1.0", "").metadata;
        // Each entry breaks one rule: a digest that is not 64 hex digits, a version with two
        // parts, or notes 100,000 characters long.
        for (String metadata : new String[] {
            valid.replaceAll("[a-f0-9]{64}", "not-a-digest"),
            valid.replace("1.1.0", "1.1"),
            new JSONObject(valid).put("notes", "x".repeat(100_000)).toString()}) {
            server.metadata = metadata;
            launch();
            assertNull(state.getString("release", null));
            assertNull(dialog());
        }
        // Every invalid body was fetched once, three in all, yet none was stored or offered.
        assertEquals(3, server.server.getRequestCount());
        assertEquals(UNAVAILABLE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitOnOfferFinishes() throws Exception {
        serve("1.1.0", "");
        ActivityController<? extends MainActivity> app = launch();
        // The negative button is exit, which finishes MainActivity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void compareOrdersPartsNumerically() {
        // 10 is greater than 9 part by part, even though the whole string "1.10.0" sorts before
        // "1.9.3".
        assertTrue(ReleaseUpdater.compare("1.10.0", "1.9.3") > 0);
    }

    @Test
    public void downloadWaitsForInstallPermission() throws Exception {
        serve("1.1.0", "");
        // With no install permission, accepting the offer opens the settings screen instead of
        // downloading.
        shadowOf(packages).setCanRequestPackageInstalls(false);
        ShadowActivity app = shadowOf(launch().get());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = app.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.welvoro.gtavicompanion", settings.intent.getDataString());
        // MainActivity forwards a result only for ReleaseUpdater.INSTALL_PERMISSION, so this code
        // must equal it.
        assertEquals(31, settings.requestCode);

        // Both results are RESULT_CANCELED. The outcome follows only from whether the package
        // manager now allows installs.
        app.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertDialog("Failed to Update",
            "Android needs permission to install the signed update from this app.");

        shadowOf(packages).setCanRequestPackageInstalls(true);
        app.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Downloading 1.1.0", shadowOf(dialog()).getTitle());
        // Waits for the download thread so it does not outlive the test.
        settle();
    }

    @Test
    public void downloadVerifiesAndCommitsInstall() throws Exception {
        installUpdate();
        // "target" and "session" record the committed install, so that a later launch can report
        // it.
        assertEquals("1.1.0", state.getString("target", null));
        int session = state.getInt("session", -1);
        assertTrue(packages.getPackageInstaller().getAllSessions().stream()
            .anyMatch(info -> info.getSessionId() == session));
        Intent report = shadowOf(context).getNextStartedActivity();
        assertEquals(InstallResultActivity.class.getName(), report.getComponent().getClassName());
        // Cache files named "companion-..." are gone once the session is committed.
        assertEquals(0, context.getCacheDir().list((folder, name) -> name.startsWith("companion-")).length);
    }

    @Test
    public void downloadRejectsMismatchedApk() throws Exception {
        serve("1.1.0", "");
        String valid = server.metadata;
        // An all-zero digest makes the downloaded bytes fail verification.
        server.metadata = valid.replaceAll("[a-f0-9]{64}", "0".repeat(64));
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFailure("Download verification failed.");

        server.metadata = valid;
        incomingVersion = 1;
        // The first click closes the failure dialog, which brings the offer back; the second click
        // starts another download.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFailure(MISMATCH);

        incomingVersion = 2;
        incomingSigner = new Signature(new byte[] {9});
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFailure(MISMATCH);
        // Neither rejection wrote "target".
        assertFalse(state.contains("target"));
    }

    @Test
    public void installerReportReachesUser() throws Exception {
        ActivityController<? extends MainActivity> app = installUpdate();
        AlertDialog progress = dialog();
        Intent report = shadowOf(context).getNextStartedActivity();
        Intent confirm = new Intent(PackageInstaller.ACTION_SESSION_DETAILS);
        // STATUS_PENDING_USER_ACTION makes InstallResultActivity start the confirmation intent it
        // carried.
        Robolectric.buildActivity(InstallResultActivity.class, new Intent(report)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)).create();
        assertEquals(confirm.getAction(), shadowOf(context).getNextStartedActivity().getAction());

        // For any other failure, the message is stored under "failure" and MainActivity is brought
        // to the front.
        Robolectric.buildActivity(InstallResultActivity.class, new Intent(report)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough storage.")).create();
        Intent front = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // Delivering the intent triggers showInstallResult, which shows the stored failure and
        // closes the progress dialog.
        app.newIntent(front);
        assertDialog("Failed to Update", "Not enough storage.");
        assertFalse(progress.isShowing());
        // Only the kept release remains; "failure", "target" and "session" are cleared.
        assertEquals(Set.of("release"), state.getAll().keySet());

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update available", shadowOf(dialog()).getTitle());
    }

    @Test
    public void laterLaunchReportsStoredInstall() throws Exception {
        serve("1.1.0", "");
        // Target "1.0.0" equals the installed version, so the stored install counts as done; 7 is
        // any session id.
        state.edit().putString("target", "1.0.0").putInt("session", 7).commit();
        launch();
        assertEquals("Updated Successfully", shadowOf(dialog()).getTitle());
        assertTrue(message(dialog()).endsWith(" 1.0.0 is installed."));
        // The store is empty while the success dialog shows.
        assertTrue(state.getAll().isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update available", shadowOf(dialog()).getTitle());

        // A target that differs from the installed 1.0.0 is reported as an unfinished
        // installation.
        state.edit().putString("target", "1.1.0").commit();
        launch();
        assertDialog("Failed to Update", "Android did not finish the previous installation.");
    }

    /**
     * Leaves the progress dialog on screen and the installer's report intent queued on the
     * context.
     */
    private ActivityController<? extends MainActivity> installUpdate() throws Exception {
        serve("1.1.0", "");
        shadowOf(packages).setCanRequestPackageInstalls(true);
        ActivityController<? extends MainActivity> app = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        return app;
    }

    /**
     * Starts the stub with a new APK and plays Android's part: when the APK is requested, the file
     * that ReleaseUpdater downloads into parses as incomingVersion signed by incomingSigner.
     */
    private ReleaseServer serve(String version, String notes) throws Exception {
        // Every ReleaseServer binds the same gateway port, so the old one must close first.
        stopServer();
        File apk = new File(context.getFilesDir(), "release.apk");
        // The bytes only give the metadata its SHA-256 and size; what Android reads from the file
        // is set below.
        Files.write(apk.toPath(), new byte[] {80, 75, 3, 4, 42});
        server = new ReleaseServer(version, notes, apk);
        Dispatcher release = server.server.getDispatcher();
        // Wraps the server's own dispatcher, so the release it serves is unchanged.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Runs on every request. By the time the APK is requested, ReleaseUpdater's
                // download file already sits in the cache, and its name need not be known.
                for (File download : context.getCacheDir().listFiles()) {
                    PackageInfo incoming = new PackageInfo();
                    incoming.packageName = context.getPackageName();
                    incoming.versionName = version;
                    incoming.setLongVersionCode(incomingVersion);
                    incoming.signingInfo = signedBy(incomingSigner);
                    shadowOf(packages).setPackageArchiveInfo(download.getPath(), incoming);
                }
                return release.dispatch(request);
            }
        });
        return server;
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    private static void click(int button) throws InterruptedException {
        // settle lets the click's handler and any thread it started finish before the checks.
        dialog().getButton(button).performClick();
        settle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertDialog(String title, String message) {
        assertEquals(title, shadowOf(dialog()).getTitle());
        assertEquals(message, message(dialog()));
    }

    private static void assertFailure(String reason) {
        // Every download failure shares this prefix before its reason.
        assertDialog("Failed to Update", "The update could not be installed. " + reason);
    }
}
