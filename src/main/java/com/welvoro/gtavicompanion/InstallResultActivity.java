/*
 * Started by the PendingIntent of the install session that ReleaseUpdater commits. It shows
 * nothing: it starts Android's confirmation when the installer asks for the user, and otherwise
 * stores a failure under "failure" for showInstallResult and brings MainActivity back.
 */
package com.welvoro.gtavicompanion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public class InstallResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent report = getIntent();
        int status = report.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity(report.getParcelableExtra(Intent.EXTRA_INTENT));
        } else {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                String message = report.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                getSharedPreferences(ReleaseUpdater.STORE, Context.MODE_PRIVATE)
                    .edit()
                    .putString("failure", message == null ? "Android could not install the update." : message)
                    .commit();
            }
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
