/*
 * Checks for a newer app build and installs it. check downloads the JSON manifest on a background
 * thread and reports an Info only for a strictly newer HTTPS build. The caller confirms
 * canInstall, sending the user to requestInstallPermission if needed, and then passes Info.url to
 * downloadAndInstall. That method streams the APK into a PackageInstaller session and commits it,
 * and the result arrives later at UpdateInstallReceiver.
 */
package com.valsator.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updater. Reads a JSON manifest from the update feed, compares
 * versionCode and installs the new APK through PackageInstaller. Manifest:
 *   { "versionCode": N, "versionName": "x.y.z", "url": "https://…/x.apk", "notes": "…" }
 */
object ProUpdater {
    data class Info(val code: Int, val name: String, val url: String, val notes: String)
    private const val TAG = "AuraUpdater"

    /**
     * When no feed is set, onResult runs at once on the caller's thread. Otherwise it runs on a
     * new background thread, so UI work inside it must be posted back to the main thread.
     */
    fun check(onResult: (Info?) -> Unit) {
        val feed = BuildConfig.SELF_UPDATE_URL
        // No update feed configured: nothing to check.
        if (feed.isEmpty()) { onResult(null); return }
        Thread {
            val info: Info? = try {
                val c = URL(feed).openConnection() as HttpURLConnection
                c.connectTimeout = 8_000; c.readTimeout = 8_000
                c.setRequestProperty("Connection", "close")
                val txt = c.inputStream.bufferedReader().use { it.readText() }
                c.disconnect()
                val j = JSONObject(txt)
                val code = j.optInt("versionCode", 0)
                val url = j.optString("url")
                // A missing versionCode defaults to 0, so the manifest counts as newer only when
                // its code is greater than the build's, and the URL must be non-blank with an
                // https scheme.
                if (code > BuildConfig.VERSION_CODE && url.isNotBlank() && "https".equals(Uri.parse(url).scheme, ignoreCase = true))
                    Info(code, j.optString("versionName"), url, j.optString("notes"))
                else null
            } catch (t: Throwable) { Log.w(TAG, "update check failed: ${t.message}"); null }
            onResult(info)
        }.start()
    }

    /** Whether we may install packages (Android 8+ requires the user to allow a source). */
    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /** System "Install unknown apps" permission screen for our package. */
    fun requestInstallPermission(activity: Activity) {
        // Failures are only logged, and the caller is not told.
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        } catch (t: Throwable) { Log.e(TAG, "open install-permission settings failed: ${t.message}") }
    }

    /**
     * The download, the progress callbacks and onDone all run on a new background thread.
     */
    fun downloadAndInstall(ctx: Context, fileUrl: String, onProgress: (Float) -> Unit, onDone: (ok: Boolean, msg: String) -> Unit) {
        Thread {
            // The session the download writes into until it is committed.
            var pending = -1
            try {
                val source = URL(fileUrl)
                // The scheme is checked before any install session is created.
                require(source.protocol.equals("https", ignoreCase = true)) { "Update download must use HTTPS" }
                val installer = ctx.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(ctx.packageName)
                // The session id also serves as the PendingIntent request code, so each session
                // gets its own broadcast.
                val sid = installer.createSession(params); pending = sid
                installer.openSession(sid).use { session ->
                    val connection = source.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000; connection.readTimeout = 30_000
                    // This is -1 when the server sends no length. openWrite accepts that as
                    // "unknown", and progress is then reported only by the final onProgress(1f).
                    val total = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        session.openWrite("valsator-pro", 0, total).use { out ->
                            val buf = ByteArray(64 * 1024); var sent = 0L; var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); sent += n
                                // For example, 32768 bytes sent of 65536 reports 0.5.
                                if (total > 0) onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
                            }
                            // The written data is flushed to storage before the session is
                            // committed.
                            session.fsync(out)
                        }
                    }
                    connection.disconnect()
                    val cb = PendingIntent.getBroadcast(
                        ctx, sid, Intent(ctx, UpdateInstallReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // commit only hands the session to the system, and the install outcome is
                    // delivered to UpdateInstallReceiver.
                    session.commit(cb.intentSender); pending = -1
                }
                onProgress(1f)
                // Success here means only that the session was committed, not that the install
                // finished.
                onDone(true, "Finishing…")
            } catch (t: Throwable) {
                Log.e(TAG, "download/install failed", t)
                // A failed download leaves no half-written session behind.
                if (pending >= 0) try { ctx.packageManager.packageInstaller.abandonSession(pending) } catch (_: Exception) {}
                onDone(false, t.message ?: "Update failed")
            }
        }.start()
    }
}
