/*
 * Checks a remote JSON release manifest, offers a newer version in a dialog and, once the user
 * agrees, downloads, verifies and installs the APK through PackageInstaller. check fetches the
 * metadata on a background thread and caches it in SharedPreferences. It then hands a Release to
 * offer on the UI thread through onScreen. begin obtains install permission, and download streams
 * the file, checks its size and SHA-256 and matches its package, version and signers against the
 * installed app before committing an install session. The stored "target" and "session" keys
 * outlive the process, so open on a later launch can tell a finished install from an unfinished
 * one.
 */
package com.welvoro.gtavicompanion;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReleaseUpdater {
    /**
     * Preferences file holding the keys "release" (cached metadata), "target" and "session"
     * (pending install) and "failure" (message to report).
     */
    static final String STORE = "release-update";
    /**
     * Request code for the unknown-sources settings screen; permissionResult continues the flow
     * once the user comes back from it.
     */
    static final int INSTALL_PERMISSION = 31;

    private static final String GATEWAY = System.getProperty("release.gateway", "https://updates.example");

    private final MainActivity activity;
    private final SharedPreferences state;
    /**
     * Loaded with signing certificates because it is the baseline for both the version comparison
     * and the signer match in verifyPackage.
     */
    private final PackageInfo installed;

    /**
     * Set only by offer for a release newer than the installed one; while null, permissionResult
     * ignores any settings result.
     */
    private Release latest;
    /**
     * Created by download; failed dismisses it when present.
     */
    private ProgressDialog progress;

    /**
     * Looking up the app's own package should not fail, so NameNotFoundException is rethrown
     * unchecked rather than handled.
     */
    ReleaseUpdater(MainActivity activity) {
        this.activity = activity;
        state = activity.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        try {
            installed = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Compares the first three dot-separated parts numerically, so "1.10.0" vs "1.9.3" compares 10
     * with 9 and returns a positive value, unlike a string comparison. Parts after the third are
     * ignored. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric
     * part throws NumberFormatException.
     */
    static int compare(String left, String right) {
        String[] first = left.split("\\.");
        String[] second = right.split("\\.");
        for (int index = 0; index < 3; index++) {
            int comparison = Integer.compare(
                Integer.parseInt(first[index]),
                Integer.parseInt(second[index]));
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * showInstallResult must run first so that a completed install is reported before a leftover
     * "target" is treated as an unfinished one.
     */
    void open() {
        if (showInstallResult()) {
            return;
        }
        if (state.contains("target")) {
            failed("Android did not finish the previous installation.");
            return;
        }
        check();
    }

    /**
     * Returns true when it has shown a dialog. Success means the installed version has reached the
     * stored target. A stored failure message is routed through failed, which also clears the
     * pending state.
     */
    boolean showInstallResult() {
        String target = state.getString("target", null);
        if (target != null && compare(installed.versionName, target) >= 0) {
            // clear() wipes every key, the cached "release" included. commit() writes
            // synchronously so a quick restart cannot see the old target again.
            state.edit().clear().commit();
            dialog(
                "Updated Successfully",
                "GTA VI Companion " + installed.versionName + " is installed.")
                .setPositiveButton("Continue", (dialogue, choice) -> check())
                .show();
            return true;
        }
        String failure = state.getString("failure", null);
        if (failure != null) {
            failed(failure);
            return true;
        }
        return false;
    }

    private AlertDialog.Builder dialog(String title, String message) {
        return new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false);
    }

    /**
     * Background threads post their UI work here. The work is dropped once the activity is
     * finishing or destroyed, so no dialog is shown on a dead window.
     */
    private void onScreen(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                action.run();
            }
        });
    }

    private void check() {
        new Thread(() -> {
            try {
                String metadata;
                HttpsURLConnection connection = connect(GATEWAY + "/latest.json");
                try (InputStream body = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int size; (size = body.read(buffer)) != -1; ) {
                        // Checked before writing, so a chunk that would push the total past
                        // 100,000 bytes aborts the read instead of being kept.
                        if (output.size() + size > 100_000) {
                            throw new IOException("Release notes too large.");
                        }
                        output.write(buffer, 0, size);
                    }
                    metadata = output.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
                // Parsing comes before caching, so only metadata that passed Release validation is
                // stored under "release".
                Release available = new Release(metadata);
                state.edit().putString("release", metadata).apply();
                onScreen(() -> offer(available));
            } catch (Exception unavailable) {
                // Fall back to the last release metadata that was fetched successfully.
                try {
                    // A missing key yields "", which fails JSON parsing and falls through to the
                    // toast. A cached release is offered only if it is still newer than the
                    // installed version.
                    Release stored = new Release(state.getString("release", ""));
                    if (compare(stored.version, installed.versionName) > 0) {
                        onScreen(() -> offer(stored));
                        return;
                    }
                } catch (Exception ignored) {
                }
                onScreen(() -> Toast.makeText(
                    activity,
                    "Update check unavailable. The offline guide is ready.",
                    Toast.LENGTH_SHORT).show());
            }
        }, "release-check").start();
    }

    /**
     * The connection is not actually opened until getInputStream is called. Timeouts are 15 s to
     * connect and 45 s per read.
     */
    private static HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setRequestProperty("User-Agent", "GTA-VI-Companion-Android");
        return connection;
    }

    /**
     * Returns silently when the release is not newer, so an up-to-date app shows nothing.
     * Otherwise the dialog is not cancelable, so the user must either start the download or exit.
     */
    private void offer(Release release) {
        if (compare(release.version, installed.versionName) <= 0) {
            return;
        }
        latest = release;
        dialog(
            "Update available",
            "Current version: " + installed.versionName
                + "\nLatest version: " + release.version
                + "\n\nWhat’s new\n"
                + (release.notes.isEmpty() ? "No release notes were provided." : release.notes))
            .setPositiveButton("Download and install", (dialogue, choice) -> begin())
            .setNegativeButton("Exit", (dialogue, choice) -> activity.finish())
            .show();
    }

    /**
     * Without install permission it opens this package's unknown-sources settings and the flow
     * resumes in permissionResult. With permission it downloads directly.
     */
    private void begin() {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
            } catch (RuntimeException ignored) {
                failed("This device could not open installation settings.");
            }
        } else {
            download();
        }
    }

    void permissionResult() {
        if (latest == null) {
            return;
        }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download();
        } else {
            failed("Android needs permission to install the signed update from this app.");
        }
    }

    /**
     * A session id of -1 means no install session was recorded. The pending keys are removed
     * before the dialog appears, so the next open does not report the same failure again. Retry
     * restarts from check.
     */
    private void failed(String message) {
        int session = state.getInt("session", -1);
        if (session != -1) {
            try {
                activity.getPackageManager().getPackageInstaller().abandonSession(session);
            } catch (RuntimeException ignored) {
            }
        }
        state.edit().remove("target").remove("session").remove("failure").commit();
        if (progress != null) {
            progress.dismiss();
        }
        dialog("Failed to Update", message)
            .setPositiveButton("Retry", (dialogue, choice) -> check())
            .setNegativeButton("Exit", (dialogue, choice) -> activity.finish())
            .show();
    }

    /**
     * The steps run in a fixed order: fetch, then verify, then install. Any exception from them
     * goes to failed with its message. The temp file is deleted afterwards, because install has
     * already copied its bytes into the session.
     */
    private void download() {
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("Downloading " + latest.version);
        progress.setCancelable(false);
        progress.setMax(100);
        progress.show();

        new Thread(() -> {
            File apk = null;
            try {
                apk = File.createTempFile("companion-", ".apk", activity.getCacheDir());
                fetchApk(apk);
                verifyPackage(apk);
                onScreen(() -> progress.setTitle("Installing " + latest.version));
                install(apk);
            } catch (Exception error) {
                onScreen(() -> failed(
                    "The update could not be installed. "
                        + (error.getMessage() == null
                        ? "Please try again."
                        : error.getMessage())));
            } finally {
                if (apk != null) {
                    apk.delete();
                }
            }
        }, "release-install").start();
    }

    private void fetchApk(File destination) throws Exception {
        String path = "/download/v" + latest.version + "/GTA-VI-Companion-" + latest.version + ".apk";
        HttpsURLConnection connection = connect(GATEWAY + path);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (InputStream body = connection.getInputStream();
             OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65_536];
            int percent = -1;
            for (int size; (size = body.read(buffer)) != -1; ) {
                copied += size;
                // Aborts as soon as the stream passes the published size instead of after the
                // whole body has arrived.
                if (copied > latest.size) {
                    throw new IOException("The download exceeded its published size.");
                }
                digest.update(buffer, 0, size);
                output.write(buffer, 0, size);
                // For a 200,000-byte release after 65,536 bytes, this gives 65,536 * 100 / 200,000
                // = 32. A UI update is posted only when the whole percent changes.
                int updated = (int) (copied * 100 / latest.size);
                if (percent != updated) {
                    percent = updated;
                    int shown = percent;
                    onScreen(() -> progress.setProgress(shown));
                }
            }
        } finally {
            connection.disconnect();
        }

        // Builds two lowercase hex digits per byte, matching the [a-f0-9]{64} form that Release
        // requires of "sha256".
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // A download that ended short of the published size fails here, since the in-loop check
        // only catches overruns.
        if (copied != latest.size || !latest.digest.equals(hex.toString())) {
            throw new IOException("Download verification failed.");
        }
    }

    /**
     * Rejects the archive if Android cannot parse it, or if its package name differs from the
     * installed one. It also rejects a versionName that differs from the manifest, a versionCode
     * that is not strictly higher, missing signing info, or signers that differ from the installed
     * app's.
     */
    private void verifyPackage(File apk) throws IOException {
        PackageInfo incoming = activity.getPackageManager().getPackageArchiveInfo(
            apk.getPath(),
            PackageManager.GET_SIGNING_CERTIFICATES);
        if (incoming == null
            || !installed.packageName.equals(incoming.packageName)
            || !latest.version.equals(incoming.versionName)
            || incoming.getLongVersionCode() <= installed.getLongVersionCode()
            || incoming.signingInfo == null
            || !Arrays.equals(
            installed.signingInfo.getApkContentsSigners(),
            incoming.signingInfo.getApkContentsSigners())) {
            throw new IOException(
                "The APK does not match the published version and installed signing identity.");
        }
    }

    /**
     * Creates a full-install session for the app's own package sized to the release. On Android
     * 12+ it requires user confirmation.
     */
    private void install(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(installed.packageName);
        parameters.setSize(latest.size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        int sessionId = installer.createSession(parameters);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The written streams must be closed before the session is committed.
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, latest.size)) {
                byte[] buffer = new byte[65_536];
                for (int size; (size = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, size);
                }
                session.fsync(output);
            }

            // The session id doubles as the PendingIntent request code, so each session gets its
            // own callback. On Android 12+ FLAG_MUTABLE lets the installer add its status extras
            // to the intent.
            Intent result = new Intent(activity, InstallResultActivity.class);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
            ActivityOptions options = ActivityOptions.makeBasic();
            // On API 35+ the creator of the PendingIntent explicitly allows the result activity to
            // start from the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            PendingIntent callback = PendingIntent.getActivity(
                activity,
                sessionId,
                result,
                flags,
                options.toBundle());
            // The target and session are saved before session.commit so that a process death
            // during the install still leaves a record for open to examine. If saving fails, the
            // session is abandoned through the catch below.
            if (!state
                .edit()
                .putString("target", latest.version)
                .putInt("session", sessionId)
                .commit()) {
                throw new IOException("Could not save the update state.");
            }
            session.commit(callback.getIntentSender());
        } catch (Exception error) {
            // Any failure abandons the session and rethrows the error, so download reports it
            // through failed.
            installer.abandonSession(sessionId);
            throw error;
        }
    }

    /**
     * Holds a validated release manifest. Construction throws JSONException for missing or
     * mistyped keys and IOException for values outside the accepted forms.
     */
    static final class Release {
        final String version;
        final String notes;
        final String digest;
        final long size;

        Release(String metadata) throws Exception {
            JSONObject metadataJson = new JSONObject(metadata);
            version = metadataJson.getString("version");
            notes = metadataJson.getString("notes").trim();
            digest = metadataJson.getString("sha256");
            size = metadataJson.getLong("size");
            // The version must have exactly three parts of up to six digits with no leading zeros,
            // so compare can always parse it. For example, "2.10.0" passes but "01.2.3" fails. The
            // size must be between 1 and 1,500,000,000 bytes.
            if (!version.matches("(0|[1-9][0-9]{0,5})(\\.(0|[1-9][0-9]{0,5})){2}")
                || !digest.matches("[a-f0-9]{64}")
                || size <= 0
                || size > 1_500_000_000L) {
                throw new IOException("Invalid release metadata.");
            }
        }
    }
}
