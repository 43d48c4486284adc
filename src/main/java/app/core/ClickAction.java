/*
 * Installs the downloaded APK when its button is clicked. It opens a PackageInstaller session,
 * streams the cached file into it, commits with a broadcast PendingIntent and shows the result in
 * the status text. The installer reports the outcome later, so the text here only says that
 * installation has begun.
 */
package app.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.selmeza.fworld.R;
import org.selmeza.fworld.app.UpdateReceiver;

/** Kind 2: installs the verified APK; the session's status goes to UpdateReceiver. */
public final class ClickAction implements View.OnClickListener {
    public final BaseActivity activity;
    public final TextView statusView;
    public final int kind;

    public ClickAction(BaseActivity activity, TextView statusView, int kind) {
        this.activity = activity;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public void onClick(View button) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        try {
            // Each click creates a new session. An exception at any step lands in the catch and
            // shows its message.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(ApkCacheFiles.apkFile(activity));
                     OutputStream out = session.openWrite("update.apk", 0, -1)) {
                    byte[] buf = new byte[65536];
                    // read returns -1 at end of file, which ends the copy.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                // Mutable, so the installer can add its status extras.
                Intent status = new Intent("org.selmeza.fworld.UPDATE_STATUS").setClass(activity, UpdateReceiver.class);
                // Using the session id as the request code keeps each session's PendingIntent
                // apart from the others.
                session.commit(PendingIntent.getBroadcast(activity, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            statusView.setText(R.string.update_installing);
        } catch (Exception e) {
            statusView.setText(String.valueOf(e.getMessage()));
        }
    }
}
