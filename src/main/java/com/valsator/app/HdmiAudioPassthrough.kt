package com.valsator.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.cos
import kotlin.math.sin

/**
 * Log tag of the HDMI audio passthrough, private to this file.
 */
private const val TAG = "ValsaTor_HDMI"

/**
 * HdmiAudioPassthrough
 *
 * Captures audio from the USB audio input of the HDMI capture dongle and plays it
 * back through the Android device's own audio output (headphone / speaker).
 *
 * How it works:
 *  - Looks for a USB audio INPUT device (AudioDeviceInfo.TYPE_USB_DEVICE / TYPE_USB_HEADSET)
 *  - Opens an AudioRecord against that device
 *  - Opens an AudioTrack with the same sample rate / channel layout
 *  - Runs in a dedicated high-priority thread, passing raw PCM between them
 *
 * Usage:
 *   passthrough.start(context)   // safe to call again — returns true if already running
 *   passthrough.stop()
 *   passthrough.isRunning        // true while streaming
 *   passthrough.lastError        // human-readable error, empty if OK
 */
class HdmiAudioPassthrough {

    /**
     * Read once per buffer on the audio thread, so a change takes effect on the next 20 ms read.
     */
    @Volatile var isRunning   = false;  private set
    @Volatile var lastError   = "";     private set
    @Volatile var volume      = 1f   // linear gain (master)

    private var thread: Thread? = null
    private var appContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Intent to stream even if the USB audio device isn't connected yet.
    @Volatile private var wantRunning = false
    private var deviceCallback: AudioDeviceCallback? = null

    private fun audioManager(): AudioManager? =
        appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private fun findUsbAudioInput(): AudioDeviceInfo? {
        val devices = audioManager()?.getDevices(AudioManager.GET_DEVICES_INPUTS) ?: return null
        return devices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
    }

    /** True if [dev] is a USB audio device. */
    private fun isUsb(dev: AudioDeviceInfo?): Boolean =
        dev != null && (dev.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                        dev.type == AudioDeviceInfo.TYPE_USB_HEADSET)

    /**
     * Start the audio pass-through if USB audio input is available. Will also
     * register a hot-plug callback so it starts automatically when the USB
     * audio device is plugged in, and restarts if it's re-plugged later.
     * Returns true if an immediate start succeeded; false if no device yet.
     */
    fun start(context: Context): Boolean {
        appContext = context.applicationContext
        wantRunning = true
        registerDeviceCallback()
        return startStream()
    }

    fun stop() {
        // Cleared before the callback is removed and the stream stopped, so a device-added
        // callback already queued on the main looper does not restart the stream.
        wantRunning = false
        unregisterDeviceCallback()
        stopStream()
    }

    private fun registerDeviceCallback() {
        // start() may be called repeatedly. This keeps a single callback registered.
        if (deviceCallback != null) return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) {
                // Without the wantRunning check, a device plugged in after stop() would start
                // streaming again.
                if (wantRunning && !isRunning && findUsbAudioInput() != null) {
                    Log.i(TAG, "HdmiAudio: USB audio device added — (re)starting")
                    startStream()
                }
            }
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) {
                // Stop while no USB input is present; onAudioDevicesAdded
                // restarts the stream when it returns.
                if (isRunning && findUsbAudioInput() == null) {
                    Log.i(TAG, "HdmiAudio: USB audio device removed — stopping until it returns")
                    stopStream()
                }
            }
        }
        deviceCallback = cb
        // Callbacks run on the main looper, while startStream and stopStream are synchronized
        // against calls from start() and stop().
        audioManager()?.registerAudioDeviceCallback(cb, mainHandler)
    }

    private fun unregisterDeviceCallback() {
        deviceCallback?.let { audioManager()?.unregisterAudioDeviceCallback(it) }
        deviceCallback = null
    }

    @Synchronized
    private fun startStream(): Boolean {
        // A second start while the thread is alive reports success without opening another
        // record/track pair.
        if (isRunning) return true

        val usbDev = findUsbAudioInput() ?: run {
            Log.i(TAG, "HdmiAudio: no USB audio input device found (will start when it appears)")
            return false
        }

        Log.i(TAG, "HdmiAudio: USB audio input '${usbDev.productName}' " +
            "rates=${usbDev.sampleRates.joinToString()} ch=${usbDev.channelCounts.joinToString()}")

        // Prefers 48000 when the device lists it or lists no rates. Otherwise it takes the first
        // listed rate, e.g. [44100, 96000] gives 44100. Record and track share this rate, so no
        // resampling happens here.
        val sampleRate = if (usbDev.sampleRates.isEmpty() || usbDev.sampleRates.contains(48000))
            48000 else usbDev.sampleRates[0]
        val channelIn  = AudioFormat.CHANNEL_IN_STEREO
        val channelOut = AudioFormat.CHANNEL_OUT_STEREO
        val fmt        = AudioFormat.ENCODING_PCM_16BIT

        // getMinBufferSize returns a negative error code for an unsupported rate/format. Each
        // buffer is then sized at twice the minimum.
        val inBuf  = AudioRecord.getMinBufferSize(sampleRate, channelIn,  fmt)
        val outBuf = AudioTrack.getMinBufferSize(sampleRate,  channelOut, fmt)
        if (inBuf <= 0 || outBuf <= 0) {
            lastError = "Buffer size query failed (rate=$sampleRate)"
            Log.e(TAG, "HdmiAudio: $lastError")
            return false
        }

        val record: AudioRecord = try {
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelIn)
                        .setEncoding(fmt)
                        .build()
                )
                .setBufferSizeInBytes(inBuf * 2)
                .build()
        } catch (e: Exception) {
            lastError = "AudioRecord create failed: ${e.message}"
            Log.e(TAG, "HdmiAudio: $lastError")
            return false
        }

        // Route capture to the USB device only, so the built-in mic is not
        // played back to the speakers.
        if (!record.setPreferredDevice(usbDev)) {
            Log.w(TAG, "HdmiAudio: setPreferredDevice refused")
        }

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOut)
                    .setEncoding(fmt)
                    .build()
            )
            .setBufferSizeInBytes(outBuf * 2)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()

        // Only the record state is checked. The track was already built, so both are released on
        // this path.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            lastError = "AudioRecord failed to initialise"
            Log.e(TAG, "HdmiAudio: $lastError")
            record.release()
            track.release()
            return false
        }

        // Set before the thread starts so that stopStream() and the loop condition see the same
        // flag.
        isRunning = true
        thread = Thread({
            val buf = ShortArray(sampleRate / 50 * 2)   // 20ms stereo frames (1920 samples @48kHz)
            val spatializer = StereoSpatializer()
            try {
                record.startRecording()

                // Safety: abort if we got routed to a NON-USB input (would be
                // the mic → feedback). The loop below re-checks periodically.
                val routed = record.getRoutedDevice()
                // A null routed device is allowed through, because routing may not be known yet.
                // The periodic check below covers it later.
                if (routed != null && !isUsb(routed)) {
                    Log.w(TAG, "HdmiAudio: routed to ${routed.type} (not USB) — aborting to avoid mic bleed")
                    // The finally block below still stops and releases the record and track after
                    // this early return.
                    isRunning = false
                    return@Thread
                }

                track.play()
                lastError = ""
                Log.i(TAG, "HdmiAudio: passthrough running @${sampleRate}Hz (device=${routed?.productName})")
                var loop = 0
                while (isRunning) {
                    // n counts shorts, not frames. A zero or negative result (error code) is
                    // skipped without writing to the track.
                    val n = record.read(buf, 0, buf.size)
                    if (n > 0) {
                        // A single gain snapshot per buffer, so both channels and all samples get
                        // the same value.
                        val vol = volume
                        if (SpatialAudioState.enabled) {
                            // Place the HDMI stereo bed in virtual space.
                            val sAz = sin(SpatialAudioState.azimuthRad).toFloat()
                            val cAz = cos(SpatialAudioState.azimuthRad).toFloat()
                            spatializer.prepare(sampleRate)
                            var i = 0
                            // i + 1 < n keeps an odd trailing sample from being paired with a
                            // stale right sample.
                            while (i + 1 < n) {
                                spatializer.step(buf[i].toFloat(), buf[i + 1].toFloat(), sAz, cAz)
                                buf[i]     = StereoSpatializer.clip(spatializer.outL * vol)
                                buf[i + 1] = StereoSpatializer.clip(spatializer.outR * vol)
                                i += 2
                            }
                        } else if (vol < 0.999f) {
                            // Non-spatial: apply master volume before send.
                            var i = 0; while (i < n) { buf[i] = (buf[i] * vol).toInt().toShort(); i++ }
                        }
                        // Writes the same number of shorts that were read.
                        track.write(buf, 0, n)
                    }
                    // ~every second, verify we're still on the USB input.
                    if (++loop >= 50) {
                        loop = 0
                        val cur = record.getRoutedDevice()
                        if (cur != null && !isUsb(cur)) {
                            Log.w(TAG, "HdmiAudio: rerouted off USB — stopping")
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                lastError = e.message ?: "audio loop failed"
                Log.e(TAG, "HdmiAudio: loop error — ${e.message}")
            } finally {
                // stop() can throw if the object never started. Release still runs either way.
                try { record.stop() } catch (_: Exception) {}
                record.release()
                try { track.stop() } catch (_: Exception) {}
                track.release()
                // Cleared here as well, so a reroute break or an exception lets a later
                // startStream() or hot-plug restart succeed.
                isRunning = false
                Log.i(TAG, "HdmiAudio: passthrough stopped")
            }
        }, "HdmiAudio").also {
            // MAX_PRIORITY - 3 is 7, above the default priority of 5.
            it.priority = Thread.MAX_PRIORITY - 3
            it.start()
        }
        return true
    }

    @Synchronized
    private fun stopStream() {
        isRunning = false
        // Waits at most 1 s. A read still blocked after that finishes on its own thread, which
        // then releases the record and track.
        thread?.join(1000)
        thread = null
    }
}
