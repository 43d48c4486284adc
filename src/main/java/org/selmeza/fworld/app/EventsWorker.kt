/*
 * Runs as a WorkManager background job that polls a server for an events version number and a
 * signed app configuration, and posts a notification when either reports something new. doWork
 * reads the base URL and paths through SecurityCore. It stores the polled number, the time of the
 * last notice and the last release code notified in the "fw_events" preferences. The config fetch
 * runs only after the events poll succeeds, and its failures still end the job as success. Both
 * notices share the "fw_updates" channel but use different ids and request codes.
 */
package org.selmeza.fworld.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.core.ConfigVerifier
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.selmeza.fworld.R
import org.selmeza.fworld.security.SecurityCore

class EventsWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val base = SecurityCore.INSTANCE.vault("BASE_URL")
        // A blank base URL ends the job as success, so nothing is fetched.
        if (base.isBlank()) return Result.success()
        val prefs = applicationContext.getSharedPreferences("fw_events", Context.MODE_PRIVATE)
        val last = prefs.getLong("v", 0L)
        // A network error, an empty body or a body with no "v": digits match becomes null and
        // fails the job. For a body like {"v": 42}, the regex captures 42.
        val v = runCatching {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder()
                    .url(base + SecurityCore.INSTANCE.vault("PATH_EVENTS") + "?once=1").build())
                .execute().use { resp ->
                    Regex("\"v\":\\s*(\\d+)").find(resp.body?.string().orEmpty())
                        ?.groupValues?.get(1)?.toLong()
                }
        }.getOrNull() ?: return Result.failure()

        val now = System.currentTimeMillis()
        val lastNotify = prefs.getLong("nt", 0L)
        // For example, with last 40, v 42, the app not ready and the last notice five hours ago,
        // the notice is shown. Four hours is 14,400,000 ms.
        if (last != 0L && v > last && !FwApp.appReady && now - lastNotify > 4 * 3_600_000) {
            showNotification()
            prefs.edit().putLong("nt", now).apply()
        }
        // The version is saved on every successful poll, even when no notice was shown.
        prefs.edit().putLong("v", v).apply()

        // Self-update poll (signed appconfig). Notify once per release code.
        val cfgBody = runCatching {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder()
                    .url(base + "/api/v1/appconfig").build())
                .execute().use { it.body?.string() }
        }.getOrNull() ?: return Result.success()
        // Exceptions from verification or the package lookup are swallowed, and the job returns
        // success.
        runCatching {
            // A null from ConfigVerifier.verify ends the job as success without notifying.
            val cfg = ConfigVerifier.verify(cfgBody, SecurityCore.INSTANCE.vault("APPCONFIG_PUBKEY"))
                ?: return Result.success()
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                // Keeps only the low 32 bits so it compares with rel.versionCode as an Int.
                applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).longVersionCode.toInt()
            else @Suppress("DEPRECATION")
                applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode
            val rel = cfg.release
            // All checks must pass. The release must be newer than the installed code, have a path
            // under "/app/", a 64-character sha256 and a size from 1 to 67,108,864. It must not
            // have been notified already, and the app must not be ready.
            if (rel != null && rel.versionCode > code && rel.path.startsWith("/app/")
                && rel.sha256.length == 64 && rel.size in 1L..67_108_864L
                && prefs.getInt("notified_code", -1) != rel.versionCode && !FwApp.appReady) {
                showUpdateNotification(applicationContext, rel.versionName)
                prefs.edit().putInt("notified_code", rel.versionCode).apply()
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * Uses notification id 1002 and request code 1, so it does not replace the events notice
         * (1001, request code 0). Any "{v}" in the body text becomes the version name.
         */
        fun showUpdateNotification(context: Context, version: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel("fw_updates", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
            val pi = PendingIntent.getActivity(
                context, 1, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Errors while building or posting the notification are discarded.
            runCatching {
                val b = NotificationCompat.Builder(context, "fw_updates")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(context.getString(R.string.update_available_title))
                    .setContentText(context.getString(R.string.update_available_body).replace("{v}", version))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                nm.notify(1002, b.build())
            }
        }
    }

    /**
     * Posts the new-data notice for the events poll. Tapping it opens MainActivity, and posting
     * again with id 1001 replaces the previous notice.
     */
    private fun showNotification() {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("fw_updates", applicationContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val pi = PendingIntent.getActivity(
            applicationContext, 0, Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        runCatching {
            val b = NotificationCompat.Builder(applicationContext, "fw_updates")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(applicationContext.getString(R.string.new_data))
                .setContentIntent(pi)
                .setAutoCancel(true)
            nm.notify(1001, b.build())
        }
    }
}
