/*
 * Connects to an SMB host, logs in and mounts one disk share, all inside the constructor. If login
 * or share mounting fails, the client is closed before the error is rethrown. The mounted share
 * then handles file opens, size lookups, listings filtered to video files, and subtitle lookup by
 * matching base name. close shuts the share, the connection and the client in that order. It
 * ignores each error so the later steps still run.
 */
package com.valsator.app

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.Closeable
import java.util.EnumSet

/**
 * One authenticated SMB2 login, with a single DiskShare mounted.
 */
class SmbConnection(val cfg: SmbConfig) : Closeable {

    private val client = SMBClient(
        com.hierynomus.smbj.SmbConfig.builder()
            .withReadBufferSize(4 * 1024 * 1024)      // 4 MiB maximum socket read
            .withTransactBufferSize(1 * 1024 * 1024)
            .withSoTimeout(60_000)
            .withDfsEnabled(false)
            .withEncryptData(false)
            .withMultiProtocolNegotiate(true)
            .build()
    )
    private val connection = client.connect(cfg.host)
    /**
     * A blank user logs in anonymously, and a blank domain is passed as null.
     */
    private val session = try {
        connection.authenticate(
            if (cfg.user.isBlank()) AuthenticationContext.anonymous()
            else AuthenticationContext(cfg.user, cfg.pass.toCharArray(), cfg.domain.ifBlank { null })
        )
    } catch (e: Exception) { client.close(); throw e }
    /**
     * Throws ClassCastException if the named share is not a disk share; the client is closed
     * first, since no caller gets this object to close.
     */
    val share: DiskShare = try { session.connectShare(cfg.share) as DiskShare } catch (e: Exception) { client.close(); throw e }

    /**
     * FILE_OPEN only opens an existing file and never creates one. The handle is read-only, but
     * other clients may still read, write or delete the file at the same time.
     */
    fun openRead(path: String): File = share.openFile(
        path,
        EnumSet.of(AccessMask.GENERIC_READ),
        null,
        SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN,
        null
    )

    /**
     * The handle is opened and closed on every call, and the size comes from the end-of-file
     * position.
     */
    fun fileSize(path: String): Long =
        openRead(path).use { it.fileInformation.standardInformation.endOfFile }

    /** Lists immediate children. `dir` is a share-relative path ("" = root) with `\` separators. */
    fun listDir(dir: String): List<Entry> {
        // Folders and files are gathered separately so that every folder comes before every file.
        val folders = ArrayList<Entry>()
        val files = ArrayList<Entry>()
        for (fi in share.list(dir)) {
            val name = fi.fileName
            if (name == "." || name == "..") continue
            // 0x10 = FILE_ATTRIBUTE_DIRECTORY
            val isFolder = (fi.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
            val childPath = if (dir.isEmpty()) name else "$dir\\$name"
            if (isFolder) folders.add(Entry(name, childPath, true, 0L))
            else {
                // A name with no dot gets an empty extension, so it is never listed. The file size
                // comes from the listing entry, with no extra open.
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext in VIDEO_EXTS)
                    files.add(Entry(name, childPath, false, fi.endOfFile))
            }
        }
        // Each group is sorted case-insensitively. For example, folder "b" with files "c.mp4" and
        // "A.mkv" gives b, A.mkv, c.mp4.
        folders.sortBy { it.name.lowercase() }
        files.sortBy { it.name.lowercase() }
        return folders + files
    }

    /**
     * Finds a subtitle file in [dir] named exactly like the given video (different extension):
     * "Movie.mkv" -> "Movie.srt" / "Movie.ass" etc. Case-insensitive. Returns share-relative
     * path or null. One directory listing.
     */
    fun findSidecar(dir: String, videoName: String): String? {
        // "Movie.Part1.mkv" gives the base "movie.part1", and a name with no dot keeps the whole
        // name as base. ".mkv" gives an empty base and returns null.
        val base = videoName.substringBeforeLast('.').lowercase()
        if (base.isEmpty()) return null
        for (fi in share.list(dir)) {
            val name = fi.fileName
            if (name == "." || name == "..") continue
            if ((fi.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L) continue
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext !in SUB_EXTS) continue
            // The first match in listing order wins, so with both Movie.srt and Movie.ass present,
            // whichever the server lists first is returned.
            if (name.substringBeforeLast('.').lowercase() == base)
                return if (dir.isEmpty()) name else "$dir\\$name"
        }
        return null
    }

    override fun close() {
        try { share.close() } catch (_: Exception) {}
        try { connection.close() } catch (_: Exception) {}
        try { client.close() } catch (_: Exception) {}
    }

    /**
     * sizeBytes is 0 for folders.
     */
    data class Entry(val name: String, val path: String, val isFolder: Boolean, val sizeBytes: Long)

    companion object {
        private val VIDEO_EXTS = setOf(
            "mp4", "mkv", "mov", "m4v", "webm", "ts", "avi",
            "mpeg", "mpg", "wmv", "flv", "3gp"
        )
        private val SUB_EXTS = setOf("srt", "ssa", "ass", "vtt", "sub")
    }
}
