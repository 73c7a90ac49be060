package com.valsator.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

/**
 * Per-file playback position memory — the "continue where I left off" store.
 *
 * Backed by SharedPreferences. Keys are the file URI string, for both local
 * ("file://") and SMB ("smb://host/share/path") sources.
 */
object ResumeStore {
    private const val PREFS_NAME = "valsator_resume"
    private const val TAG = "ValsaTor"

    /** Don't bother resuming files we barely played — a fast scrub isn't a bookmark. */
    const val RESUME_MIN_MS = 5_000L
    /** Treat the file as finished (drop the bookmark) inside this window from the end. */
    const val RESUME_END_GUARD_MS = 10_000L

    /**
     * Null until attach() runs; before that, every save or clear does nothing and every getter
     * returns 0, "" or null.
     */
    private var prefs: SharedPreferences? = null

    /** Bind to the application context. */
    fun attach(context: Context) {
        // The application context keeps this singleton from holding on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The whole URI string is the key, so two different strings for the same file keep separate
     * bookmarks.
     */
    private fun keyFor(uri: Uri): String = uri.toString()

    /**
     * Persist [positionMs] as the resume point for [uri]. Positions that are too
     * early or too near the end (within [RESUME_END_GUARD_MS] of [durationMs]) clear
     * the bookmark instead — "don't resume finished films".
     */
    fun save(uri: Uri?, positionMs: Long, durationMs: Long) {
        val p = prefs ?: return
        uri ?: return
        val key = keyFor(uri)
        val tooEarly = positionMs < RESUME_MIN_MS
        // A duration of 0 or less is treated as unknown and never counts as near the end. With
        // durationMs 100_000, any position from 90_000 clears the bookmark.
        val nearEnd = durationMs > 0 && positionMs >= durationMs - RESUME_END_GUARD_MS
        if (tooEarly || nearEnd) {
            p.edit().remove(key).apply()
        } else {
            p.edit().putLong(key, positionMs).apply()
            Log.i(TAG, "ResumeStore: saved ${positionMs}ms for $key")
        }
    }

    /** Saved position for [uri], or 0 when there is no bookmark / it's not worth resuming. */
    fun get(uri: Uri?): Long {
        val p = prefs ?: return 0L
        uri ?: return 0L
        val saved = p.getLong(keyFor(uri), 0L)
        // Values below the minimum are returned as 0 even if stored, so the threshold holds on
        // read as well as on write.
        return if (saved >= RESUME_MIN_MS) saved else 0L
    }

    /**
     * Remember the last-played item (URI, display name, position and duration).
     * Ignored when [uri] is null or [name] is blank.
     */
    fun saveLast(uri: Uri?, name: String, positionMs: Long, durationMs: Long) {
        val p = prefs ?: return
        // Unlike save(), positions here are stored as given, with no minimum or end guard applied.
        if (uri == null || name.isBlank()) return
        p.edit()
            .putString(K_LAST_URI, uri.toString())
            .putString(K_LAST_NAME, name)
            .putLong(K_LAST_POS, positionMs)
            .putLong(K_LAST_DUR, durationMs)
            .apply()
    }

    /** Name of the last-played item, or "" when nothing has been played. */
    fun lastName(): String = prefs?.getString(K_LAST_NAME, "") ?: ""
    /** URI of the last-played item, or null when nothing has been played. */
    fun lastUri(): Uri? = prefs?.getString(K_LAST_URI, null)?.let(Uri::parse)
    /** Last-played position in ms, or 0. */
    fun lastPositionMs(): Long = prefs?.getLong(K_LAST_POS, 0L) ?: 0L
    /** Last-played duration in ms, or 0. */
    fun lastDurationMs(): Long = prefs?.getLong(K_LAST_DUR, 0L) ?: 0L

    private const val K_LAST_URI = "last_uri"
    private const val K_LAST_NAME = "last_name"
    private const val K_LAST_POS = "last_pos"
    private const val K_LAST_DUR = "last_dur"

    /** Drop the bookmark for [uri]. */
    fun clear(uri: Uri?) {
        val p = prefs ?: return
        uri ?: return
        p.edit().remove(keyFor(uri)).apply()
    }
}
