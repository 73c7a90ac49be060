/*
 * Declares the USB control-request constants for negotiating a UVC MJPEG stream: probe/commit
 * selectors, descriptor subtypes, request types and request codes.
 */
package com.valsator.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "ValsaTor_HDMI"

// USB class/request constants for UVC stream negotiation.

// UVC video-class control selectors (addressed as wValue<<8).
private const val VS_PROBE_CONTROL = 0x0100
private const val VS_COMMIT_CONTROL = 0x0200
// Stream format / frame descriptor subtypes.
private const val VS_FORMAT_MJPEG = 0x06
private const val VS_FRAME_MJPEG = 0x07
// bmRequestType
private const val REQ_TYPE_SET = 0x21   // host→device
private const val REQ_TYPE_GET = 0xA1   // device→host
// bRequest
private const val SET_CUR = 0x01
private const val GET_CUR = 0x81

/**
 * UVC MJPEG engine: claims the bulk VideoStreaming interface, negotiates
 * the stream with PROBE/COMMIT, reassembles MJPEG frames off the bulk pipe
 * and decodes them on a separate thread.
 *
 * Complete JPEGs are handed over through an AtomicReference slot; decoded
 * frames are published through a double buffer guarded by [frameLock].
 */
class UvcStreamEngine {

    /** HDMI output modes (UVC probe/commit negotiation inputs). */
    enum class HdmiMode(val width: Int, val height: Int, val intervalNs100: Int) {
        AUTO(0, 0, 166_666),
        MODE_1080P60(1920, 1080, 166_666),
        MODE_1080P30(1920, 1080, 333_333),
        MODE_720P60(1280, 720, 166_666);
        companion object {
            /**
             * Any out-of-range index falls back to AUTO.
             */
            fun fromIndex(i: Int) = values().getOrElse(i) { AUTO }
        }
    }

    @Volatile var isStreaming = false
        private set
    @Volatile var frameWidth = 0
        private set
    @Volatile var frameHeight = 0
        private set
    @Volatile var frameCount = 0
        private set
    @Volatile var lastFrameAtMs = 0L
        private set

    private var connection: UsbDeviceConnection? = null
    private var vsInterface: UsbInterface? = null
    private var bulkIn: UsbEndpoint? = null
    private var streamThread: Thread? = null
    private var decodeThread: Thread? = null

    // Double-buffered, reused decode targets: the decode loop recycles
    // bitmaps via inBitmap instead of allocating a fresh one per JPEG.
    // takeFrame() is the consumer's pull point; it swaps the freshly
    // decoded bitmap in, and the bitmap handed out on the previous call
    // becomes the next decode target.
    private val frameLock = Any()
    private var readyFrame: Bitmap? = null
    private var displayFrame: Bitmap? = null
    private var decodeTarget: Bitmap? = null
    private var frameDirty = false

    /**
     * The newest decoded frame, pulled at most once per consumer render.
     * Null = no new frame since last call. Must be called from a single
     * consumer: that single-slot discipline is what keeps the reuse
     * scheme alias-free.
     */
    fun takeFrame(): Bitmap? = synchronized(frameLock) {
        if (!frameDirty) null else {
            frameDirty = false
            val shown = displayFrame
            displayFrame = readyFrame
            readyFrame = shown
            recordLatencySample()
            displayFrame
        }
    }

    // ── Arrival → display latency bookkeeping ──
    @Volatile private var jpegArrivalNs = 0L   // last JPEG's full-arrival time
    @Volatile private var readyStampNs = 0L    // that JPEG's arrival, post-decode
    private var ageSumMs = 0.0; private var ageMaxMs = 0.0; private var ageSamples = 0
    private var statsWindowStartNs = 0L

    private fun recordLatencySample() {}

    /** Newest complete JPEG: read side fills it, decode side takes it. */
    private val jpegSlot = AtomicReference<ByteArray?>(null)

    @Volatile var signalPresent = true
        private set

    @Volatile var lastError = ""
        private set

    fun start(
        device: UsbDevice,
        conn: UsbDeviceConnection,
        mode: HdmiMode = HdmiMode.AUTO
    ): Boolean {
        // Calling start while streaming is a no-op reporting success.
        if (isStreaming) return true
        connection = conn

        var vs: UsbInterface? = null
        var ep: UsbEndpoint? = null
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            if (itf.interfaceClass == UsbConstants.USB_CLASS_VIDEO &&
                itf.interfaceSubclass == UVC_SC_VIDEOSTREAMING
            ) {
                for (e in 0 until itf.endpointCount) {
                    val endpoint = itf.getEndpoint(e)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.direction == UsbConstants.USB_DIR_IN
                    ) {
                        vs = itf; ep = endpoint; break
                    }
                }
            }
            if (vs != null) break
        }
        if (vs == null || ep == null) {
            lastError = "No bulk VideoStreaming endpoint (isochronous-only card?)"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            return false
        }
        vsInterface = vs
        bulkIn = ep
        Log.i(TAG, "UvcStreamEngine: VS interface=${vs.id} bulk IN ep=0x${ep.address.toString(16)} maxPacket=${ep.maxPacketSize}")

        // force = true detaches any kernel driver holding the interface.
        if (!conn.claimInterface(vs, true)) {
            lastError = "claimInterface failed"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            return false
        }

        val picked = parseMjpegDescriptors(conn.rawDescriptors, vs.id, mode)
        if (picked == null) {
            lastError = "No MJPEG format descriptor found"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            // The interface is claimed by now, so every later failure releases it.
            conn.releaseInterface(vs)
            return false
        }
        val (formatIndex, frame) = picked
        frameWidth = frame.width
        frameHeight = frame.height
        Log.i(TAG, "UvcStreamEngine: MJPEG format=$formatIndex frame=${frame.frameIndex} ${frame.width}x${frame.height} interval=${frame.defaultIntervalNs100}")

        val maxPayload = negotiate(conn, vs.id, formatIndex, frame, mode.intervalNs100)
        if (maxPayload <= 0) {
            conn.releaseInterface(vs)
            return false
        }

        isStreaming = true
        // ep is non-null here; the check above returned otherwise.
        Thread(
            { streamLoop(conn, ep!!, maxPayload) }, "UvcRead"
        ).apply { priority = Thread.NORM_PRIORITY + 2 }.also {
            it.start(); streamThread = it
        }
        // Decode off the read thread so one slow JPEG can never stall the
        // bulk pipe — the read thread only reassembles and hands off.
        Thread(
            { decodeLoop() }, "UvcDecode"
        ).apply { priority = Thread.NORM_PRIORITY }.also {
            it.start(); decodeThread = it
        }
        return true
    }

    fun stop() {
        isStreaming = false
        // Wakes the decoder so it sees isStreaming false without sitting out its 250 ms wait.
        synchronized(jpegSlot) { (jpegSlot as Object).notifyAll() }
        // Bounded join: the read thread can be blocked in bulkTransfer for up to 1000 ms.
        streamThread?.join(1500)
        streamThread = null
        decodeThread?.join(1500)
        decodeThread = null
        val c = connection
        val v = vsInterface
        if (c != null && v != null) {
            try { c.releaseInterface(v) } catch (_: Exception) {}
        }
        vsInterface = null
        bulkIn = null
        connection = null
        Log.i(TAG, "UvcStreamEngine: stopped after $frameCount frames")
    }

    // ── Descriptor parsing ── finds the MJPEG format + a frame near the
    //    target resolution, straight off the raw configuration descriptors.

    private data class MjpegFrame(
        val frameIndex: Int,
        val width: Int,
        val height: Int,
        val defaultIntervalNs100: Int
    )

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    /**
     * Little-endian; a value at or above 0x80000000 comes out as a negative Int.
     */
    private fun u32(b: ByteArray, i: Int) = u16(b, i) or (u16(b, i + 2) shl 16)

    private fun parseMjpegDescriptors(
        raw: ByteArray?,
        vsId: Int,
        mode: HdmiMode
    ): Pair<Int, MjpegFrame>? {
        if (raw == null) return null
        var pos = 0
        var inStreaming = false
        var currentMjpegFormat = -1
        var inMjpegFormat = false
        val frames = ArrayList<MjpegFrame>()

        // Each descriptor starts with its length and type; a length under 2 would never advance,
        // and one past the end is truncated, so both stop the walk.
        while (pos + 1 < raw.size) {
            val len = u8(raw, pos)
            val type = u8(raw, pos + 1)
            if (len < 2) break
            if (pos + len > raw.size) break
            // Class-specific descriptors count only inside the matched VideoStreaming interface;
            // byte 2 is the subtype.
            if (type == 0x24 && inStreaming) { // VS_INTERFACE (class-specific)
                when (u8(raw, pos + 2)) {
                    0x04 /* VS_FORMAT_UNCOMPRESSED */ -> inMjpegFormat = false
                    VS_FORMAT_MJPEG -> {
                        currentMjpegFormat = u8(raw, pos + 3)
                        inMjpegFormat = true
                    }
                    // Frame index, width, height and default interval sit at offsets 3, 5, 7 and
                    // 21.
                    VS_FRAME_MJPEG -> if (inMjpegFormat) {
                        frames.add(
                            MjpegFrame(
                                frameIndex = u8(raw, pos + 3),
                                width = u16(raw, pos + 5),
                                height = u16(raw, pos + 7),
                                defaultIntervalNs100 = u32(raw, pos + 21)
                            )
                        )
                    }
                    // Other format types end the MJPEG scope so their frame descriptors are not
                    // collected.
                    0x10, 0x12 /* frame-based / stream-based formats */ -> inMjpegFormat = false
                }
            } else if (type == 0x04) { // INTERFACE
                // Matches on interface number, class and subclass at bytes 2, 5 and 6; alternate
                // settings share the number, so they keep the scope open.
                inStreaming = u8(raw, pos + 2) == vsId &&
                    u8(raw, pos + 5) == UsbConstants.USB_CLASS_VIDEO &&
                    u8(raw, pos + 6) == UVC_SC_VIDEOSTREAMING
                inMjpegFormat = false
            }
            pos += len
        }
        if (currentMjpegFormat < 0 || frames.isEmpty()) return null

        // Requested mode's frame, else 720p, else 1080p, else the largest.
        val chosen = when (mode) {
            HdmiMode.MODE_1080P60, HdmiMode.MODE_1080P30 ->
                frames.firstOrNull { it.width == 1920 && it.height == 1080 }
            HdmiMode.MODE_720P60 ->
                frames.firstOrNull { it.width == 1280 && it.height == 720 }
            HdmiMode.AUTO -> null
        } ?: frames.firstOrNull { it.width == 1280 && it.height == 720 }
            ?: frames.firstOrNull { it.width == 1920 && it.height == 1080 }
            ?: frames.maxByOrNull { it.width * it.height }
        Log.i(TAG, "UvcStreamEngine: ${frames.size} MJPEG frames available: ${frames.joinToString { "${it.width}x${it.height}" }}")
        return chosen?.let { currentMjpegFormat to it }
    }

    // ── UVC probe/commit negotiation ──

    private fun putU16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v and 0xFF).toByte(); b[i + 1] = ((v shr 8) and 0xFF).toByte()
    }

    private fun putU32(b: ByteArray, i: Int, v: Int) {
        putU16(b, i, v and 0xFFFF); putU16(b, i + 2, (v ushr 16) and 0xFFFF)
    }

    private fun negotiate(
        conn: UsbDeviceConnection,
        vsId: Int,
        formatIndex: Int,
        frame: MjpegFrame,
        intervalNs100: Int
    ): Int {
        // Streaming-control struct (26 bytes).
        val probe = ByteArray(26)
        putU16(probe, 0, 0x0001) // bmHint: dwFrameInterval
        probe[2] = formatIndex.toByte()
        probe[3] = frame.frameIndex.toByte()
        // Interval in 100 ns units: 166_666 gives 10_000_000 / 166_666 = 60 fps, 333_333 gives 30.
        putU32(probe, 4, intervalNs100)
        // 0x21 is a class request to the interface, 0x01 is SET_CUR, 0x0100 selects PROBE and
        // wIndex is the interface number.
        val probeSet = conn.controlTransfer(REQ_TYPE_SET, SET_CUR, VS_PROBE_CONTROL, vsId, probe, probe.size, 2000)
        if (probeSet < 0) {
            lastError = "PROBE SET_CUR failed ($probeSet)"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            return -1
        }
        val got = ByteArray(26)
        // 0xA1 reads back with GET_CUR (0x81) what the device made of the probe.
        val probeGet = conn.controlTransfer(REQ_TYPE_GET, GET_CUR, VS_PROBE_CONTROL, vsId, got, got.size, 2000)
        if (probeGet < 0) {
            lastError = "PROBE GET_CUR failed ($probeGet)"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            return -1
        }
        // Commits the device's GET_CUR answer rather than the request, so the committed values are
        // ones the device accepted.
        val commit = conn.controlTransfer(REQ_TYPE_SET, SET_CUR, VS_COMMIT_CONTROL, vsId, got, got.size, 2000)
        if (commit < 0) {
            lastError = "COMMIT SET_CUR failed ($commit)"
            Log.e(TAG, "UvcStreamEngine: $lastError")
            return -1
        }
        // Reads offsets 18 and 22 of the answer; a short reply leaves them zero, which takes the
        // fallback below.
        val maxVideoFrameSize = u32(got, 18)
        val maxPayload = u32(got, 22)
        Log.i(TAG, "UvcStreamEngine: negotiated fmt=${got[2]} frame=${got[3]} interval=${u32(got, 4)} (~${if (u32(got, 4) > 0) 10_000_000 / u32(got, 4) else 0} fps) maxPayload=$maxPayload maxFrameSize=$maxVideoFrameSize")
        // Returns -1 only when a transfer fails; a zero, negative or over-16 MiB payload size
        // falls back to 512 KiB.
        return if (maxPayload in 1..(16 * 1024 * 1024)) maxPayload else 512 * 1024
    }

    // ── Bulk read + frame reassembly + JPEG validation ──

    private fun streamLoop(conn: UsbDeviceConnection, ep: UsbEndpoint, maxPayload: Int) {
        // Read buffer sized to the advertised max payload, clamped to 1 KB..2 MB.
        val readBuf = maxPayload.coerceAtLeast(1024).coerceAtMost(2 * 1024 * 1024)
        val buffer = ByteArray(readBuf)
        val frame = ByteArrayOutputStream(1 * 1024 * 1024)
        var currentFid = -1
        var badFrames = 0
        Log.i(TAG, "UvcStreamEngine: stream loop started (readBuf=$readBuf)")
        while (isStreaming) {
            val n = conn.bulkTransfer(ep, buffer, readBuf, 1000)
            if (n <= 0) continue // 1000 ms timeout — loop to check isStreaming
            val hdr = buffer[0].toInt() and 0xFF
            // Byte 0 is the header length; under 2 or past the bytes read means the packet cannot
            // be trusted, so the partial frame is dropped.
            if (hdr < 2 || hdr > n) {
                frame.reset()
                currentFid = -1
                continue
            }
            val flags = buffer[1].toInt() and 0xFF
            // Bit 0 is the frame ID, bit 1 end of frame, bit 6 an error.
            val fid = flags and 0x01
            val eof = flags and 0x02 != 0
            val error = flags and 0x40 != 0
            if (error) {
                frame.reset()
                currentFid = -1
                continue
            }
            // After any reset the next packet adopts its frame ID, so a new frame never depends on
            // the toggle state.
            if (currentFid == -1) {
                currentFid = fid
            } else if (fid != currentFid) {
                // Frame-ID flip without our EOF seen: previous frame is
                // incomplete; start fresh.
                frame.reset()
                currentFid = fid
            }
            if (n > hdr) frame.write(buffer, hdr, n - hdr)
            // A header-only EOF packet still closes the frame; EOF with nothing buffered is
            // ignored.
            if (eof && frame.size() > 0) {
                val jpeg = frame.toByteArray()
                frame.reset()
                currentFid = -1
                // Drop torn frames (no SOI/EOI) before they reach the decoder.
                if (!isValidJpeg(jpeg)) {
                    badFrames++
                    if (badFrames <= 5 || badFrames % 300 == 0) {
                        Log.w(TAG, "UvcStreamEngine: dropped torn frame (#$badFrames, ${jpeg.size} bytes)")
                    }
                    continue
                }
                jpegArrivalNs = System.nanoTime()
                // Overwrites any JPEG the decoder has not taken yet, so only the newest frame is
                // kept when decoding falls behind.
                jpegSlot.set(jpeg)
                // notify needs the slot's monitor; the JPEG is already in the slot, so the woken
                // decoder finds it.
                synchronized(jpegSlot) { (jpegSlot as Object).notify() }
            }
        }
        Log.i(TAG, "UvcStreamEngine: read loop exited")
    }

    private fun decodeLoop() {
        var failures = 0
        while (isStreaming) {
            val jpeg = jpegSlot.getAndSet(null)
            if (jpeg == null) {
                synchronized(jpegSlot) {
                    // Checking the slot under the lock catches a JPEG set between getAndSet and
                    // here; the 250 ms wait bounds any notify still missed.
                    if (!isStreaming || jpegSlot.get() != null) return@synchronized
                    (jpegSlot as Object).wait(250)
                }
                continue
            }
            val bitmap = decodeReusing(jpeg)
            if (bitmap != null) {
                // The bitmap displaced from readyFrame becomes the next decode target; frameDirty
                // tells takeFrame there is something new.
                synchronized(frameLock) {
                    val old = readyFrame
                    readyFrame = bitmap
                    decodeTarget = old
                    frameDirty = true
                }
                readyStampNs = jpegArrivalNs
                frameCount++
                lastFrameAtMs = System.currentTimeMillis()
                if (frameCount == 1 || frameCount % 1800 == 0) {
                    Log.i(TAG, "UvcStreamEngine: frame $frameCount (${bitmap.width}x${bitmap.height}, ${jpeg.size} bytes)")
                }
            } else {
                failures++
                if (failures <= 5 || failures % 300 == 0) {
                    Log.w(TAG, "UvcStreamEngine: MJPEG decode failed (#$failures, ${jpeg.size} bytes)")
                }
            }
        }
        Log.i(TAG, "UvcStreamEngine: decode loop exited")
    }

    /** Keep reusing one Bitmap across decodes; bail to a fresh one only on
     *  a size/format mismatch (first frame, or a mode switch). */
    private val decodeOpts = BitmapFactory.Options().apply { inMutable = true }

    private fun decodeReusing(jpeg: ByteArray): Bitmap? {
        // A null target makes BitmapFactory allocate; inBitmap needs inMutable, set once on
        // decodeOpts.
        decodeOpts.inBitmap = decodeTarget
        decodeOpts.inSampleSize = 1
        return try {
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, decodeOpts)
        } catch (e: IllegalArgumentException) {
            // inBitmap rejected (size/format mismatch): decode into a fresh bitmap.
            decodeOpts.inBitmap = null
            try { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, decodeOpts) } catch (_: Exception) { null }
        } catch (_: Exception) {
            null
        }
    }

    /** Cheap stream-level sanity only: SOI at the head and EOI within the
     *  last 1 KB of the frame. */
    private fun isValidJpeg(d: ByteArray): Boolean {
        // Anything under 1 KB is rejected outright.
        if (d.size < 1024) return false
        if (d[0] != 0xFF.toByte() || d[1] != 0xD8.toByte()) return false
        var k = d.size - 2
        // Floor of 2 keeps the EOI search off the SOI bytes; at 50_000 bytes it scans indices
        // 49_998 down to 48_976.
        val floor = maxOf(2, d.size - 1024)
        while (k >= floor) {
            if (d[k] == 0xFF.toByte() && d[k + 1] == 0xD9.toByte()) return true
            k--
        }
        return false
    }

    companion object {
        private const val TAG = "ValsaTor_HDMI"
        private const val UVC_SC_VIDEOSTREAMING = 2
    }
}
