/*
 * The launcher activity. It creates the one ReleaseUpdater, which checks for a newer release on
 * launch, and hands it the results that the update flow waits for: the install permission
 * settings screen and the installer's report, which InstallResultActivity brings back here.
 */
package com.welvoro.gtavicompanion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    private ReleaseUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = new ReleaseUpdater(this);
        updater.open();
    }

    /**
     * InstallResultActivity brings this activity back to the front once the installer has
     * reported; a failure it stored is shown by the same updater, which dismisses its progress.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updater.showInstallResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ReleaseUpdater.INSTALL_PERMISSION) {
            updater.permissionResult();
        }
    }
}
