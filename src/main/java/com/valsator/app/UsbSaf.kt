package com.valsator.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Log
import java.util.Locale

// UsbSaf — Storage-Access-Framework helper that turns the user's chosen
// USB / SD-card tree into video list rows + subtitle sidecar lookups.
//
// The user picks the drive root in the system file picker, we get a
// content tree URI, and every subsequent read goes through ContentResolver.
//
// The tree URI is remembered (SharedPreferences) so the user only has to
// pick the drive once.
object UsbSaf {

    private const val TAG   = "ValsaTorUSB"
    private const val PREFS = "usb_saf"
    private const val KEY_TREE = "tree_uri"

    private val VIDEO_EXTS = setOf(
        "mp4", "mkv", "mov", "m4v", "webm", "ts", "avi", "mpeg", "mpg",
        "wmv", "flv", "3gp"
    )
    private val SUB_EXTS = setOf("srt", "ssa", "ass", "vtt", "sub")

    data class Row(
        val uri: String,         // FILE row: document URI; FOLDER row: document id
        val name: String,
        val sizeBytes: Long,
        val isFolder: Boolean,
    )

    fun savedTreeUri(ctx: Context): Uri? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE, null)
            ?.let(Uri::parse)

    fun saveTreeUri(ctx: Context, uri: Uri) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE, uri.toString()).apply()
    }

    fun clearTreeUri(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_TREE).apply()
    }

    /** True iff a previously picked tree is still readable. False on fresh
     *  installs / after the user revoked the grant in system settings. */
    fun hasValidGrant(ctx: Context): Boolean {
        val tree = savedTreeUri(ctx) ?: return false
        return ctx.contentResolver.persistedUriPermissions.any {
            // Only an exact URI match counts. A grant on a different tree on the same drive does
            // not satisfy this check.
            it.isReadPermission && it.uri == tree
        }
    }

    /** Build the picker intent. On Android 10+ the intent comes from the first
     *  removable, non-primary StorageVolume so the picker opens on that volume.
     *  Falls back to a plain ACTION_OPEN_DOCUMENT_TREE otherwise. */
    fun openPickerIntent(ctx: Context): Intent {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val sm = ctx.getSystemService(StorageManager::class.java)
                // When several removable volumes are mounted, only the first non-primary one is
                // offered.
                val removable = sm?.storageVolumes?.firstOrNull { !it.isPrimary && it.isRemovable }
                if (removable != null) removable.createOpenDocumentTreeIntent()
                else Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            } catch (e: Throwable) {
                Log.w(TAG, "storage-volume pre-target failed: ${e.message}")
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            }
        } else {
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        }
        // The persistable flag lets the grant be persisted, which hasValidGrant later looks for
        // among persistedUriPermissions.
        return intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
    }

    /** Walk one level of children under [parentDocId]. Returns folders first,
     *  then videos, each sorted by name (folders not recursed). Caller passes
     *  the tree-URI and the document id of the directory to expand.
     *
     *  At the root the document id is `DocumentsContract.getTreeDocumentId(treeUri)`. */
    fun listChildren(
        ctx: Context,
        treeUri: Uri,
        parentDocId: String,
    ): List<Row> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val folders = ArrayList<Row>(16)
        val files   = ArrayList<Row>(48)
        return try {
            // A null cursor skips the loop, so the result is an empty list.
            ctx.contentResolver.query(childrenUri, proj, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val docId = c.getString(0)
                    val name  = c.getString(1) ?: continue
                    // A missing MIME type falls through to the extension check in isVideo.
                    val mime  = c.getString(2) ?: ""
                    // A null size is reported as 0.
                    val size  = if (c.isNull(3)) 0L else c.getLong(3)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        // Folder rows keep the bare document id so the caller can pass it back as
                        // parentDocId. A null id throws here, and the catch below then returns an
                        // empty list for the whole directory.
                        folders.add(Row(docId!!, name, 0L, true))
                    } else if (isVideo(name, mime)) {
                        val doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                        files.add(Row(doc.toString(), name, size, false))
                    }
                }
            }
            // Sorting is case-insensitive, giving "apple", "Banana", "cherry" rather than putting
            // upper case first.
            folders.sortBy { it.name.lowercase() }
            files.sortBy { it.name.lowercase() }
            folders + files
        } catch (e: Throwable) {
            Log.e(TAG, "listChildren failed: ${e.message}", e)
            emptyList()
        }
    }

    /** Find a subtitle in the SAME directory whose base filename matches
     *  `videoName`'s base (without extension). */
    fun findSidecar(
        ctx: Context,
        treeUri: Uri,
        parentDocId: String,
        videoName: String,
    ): Uri? {
        // With no dot the whole name is the base. "Movie.en.mkv" gives "movie.en", so
        // "Movie.en.srt" matches but "Movie.srt" does not.
        val videoBase = videoName.substringBeforeLast('.').lowercase()
        if (videoBase.isEmpty()) return null
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        )
        return try {
            ctx.contentResolver.query(childrenUri, proj, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val name  = c.getString(1) ?: continue
                    val ext   = name.substringAfterLast('.', "").lowercase()
                    if (ext !in SUB_EXTS) continue
                    val base  = name.substringBeforeLast('.').lowercase()
                    if (base == videoBase)
                        // Returning from inside use still closes the cursor. The first match in
                        // provider order wins, so with both "Movie.srt" and "movie.ASS" present,
                        // either may be returned.
                        return DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0))
                }
                null
            }
        } catch (e: Throwable) {
            Log.w(TAG, "findSidecar failed: ${e.message}"); null
        }
    }

    fun rootDocId(treeUri: Uri): String =
        DocumentsContract.getTreeDocumentId(treeUri)

    private fun isVideo(name: String, mime: String): Boolean {
        // A file whose MIME type is not video still counts if its extension is listed, compared
        // case-insensitively ("CLIP.MP4" matches).
        if (mime.startsWith("video/")) return true
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTS
    }
}
