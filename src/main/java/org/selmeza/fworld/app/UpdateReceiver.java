package org.selmeza.fworld.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.core.ApkCacheFiles;

/**
 * Receives install session status broadcasts and removes the cached APK
 * once an install has succeeded.
 */
public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {

        // Constant-first equals also returns false for a null action.
        if (!"org.selmeza.fworld.UPDATE_STATUS".equals(intent.getAction())) return;

        // A missing status falls back to STATUS_FAILURE, which no case handles.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                        PackageInstaller.STATUS_FAILURE);

        switch (status) {

            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The installer waits for the user: its confirm screen must be started.
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                break;

            case PackageInstaller.STATUS_SUCCESS:

                try {
                    // Only a successful install deletes the cached APK; other statuses keep it.
                    ApkCacheFiles.apkFile(ctx).delete();
                } catch (Throwable e) {
                    // Cleanup failures are ignored
                }
                break;

        }

    }

}
