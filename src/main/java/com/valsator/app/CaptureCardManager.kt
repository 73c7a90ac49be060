/*
 * Draws a synthetic animated test pattern into a square bitmap on its own handler thread about 30
 * times a second and feeds each frame to an AmbilightProcessor. startBitmapOnly creates the bitmap
 * and thread, sets isStreaming and posts a runnable that reposts itself after every frame. stop
 * clears the flag, drops pending frames, waits for the thread to end and only then recycles the
 * bitmap. getAmbilightColours reads the processor's current colours and runs them through
 * activeEffect, using the time since start and the luminance from its previous call. isStreaming
 * and activeEffect are volatile because the frame thread reads them while other callers may write
 * them.
 */
package com.valsator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

private const val LOG_TAG = "ValsaTor"

private const val CAPTURE_TEXTURE_SIZE = 256

private const val CAPTURE_FPS = 30L

/**
 * Integer division gives 33 ms, so the loop runs at about 30.3 frames per second rather than
 * exactly 30.
 */
private const val FRAME_UPDATE_INTERVAL_MS = 1_000L / CAPTURE_FPS

private const val CAPTURE_BAR_COUNT = 8

private const val CAPTURE_HUE_SHIFT_DEGREES = 2f

private const val CAPTURE_SATURATION = 0.9f

private const val CAPTURE_VALUE = 1f

class CaptureCardManager {
    var surfaceTexture: SurfaceTexture? = null
        private set

    private var surface: Surface? = null
    private var analysisBitmap: Bitmap? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    @Volatile
    var isStreaming = false
        private set
    private var frameCount = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ambilightProcessor = AmbilightProcessor().apply { debugLogging = true }
    @Volatile
    var activeEffect = AmbilightEffect.CLASSIC
    private var effectsStartTimeMs = 0L
    private var lastAmbilightLuminance = 0f

    val latestBitmap: Bitmap?
        get() = analysisBitmap

    /**
     * The isStreaming check catches a run already queued when stop cleared the flag. Reposting
     * after drawFrame keeps the loop alive even when a frame fails.
     */
    private val frameRunnable = object : Runnable {
        override fun run() {
            if (!isStreaming) return
            drawFrame()
            handler?.postDelayed(this, FRAME_UPDATE_INTERVAL_MS)
        }
    }

    fun start(textureId: Int) {
        startBitmapOnly()
    }

    /** Draws a synthetic test pattern on a background thread and feeds it to the ambilight processor. */
    fun startBitmapOnly() {
        try {
            analysisBitmap = Bitmap.createBitmap(
                CAPTURE_TEXTURE_SIZE,
                CAPTURE_TEXTURE_SIZE,
                Bitmap.Config.ARGB_8888
            )
            handlerThread = HandlerThread("CaptureCardFrameGen").also {
                it.start()
                handler = Handler(it.looper)
            }
            // The flag must be set before the first post, or frameRunnable would return at once
            // and never reschedule.
            isStreaming = true
            effectsStartTimeMs = System.currentTimeMillis()
            Log.i(LOG_TAG, "Capture stream active (bitmap-only mode)")
            handler?.post(frameRunnable)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "CaptureCardManager.startBitmapOnly failed: ${e.message}")
            isStreaming = false
            releaseResources()
        }
    }

    fun stop() {
        // Clearing the flag first stops a frame that is mid-run from posting another one.
        isStreaming = false
        handler?.removeCallbacks(frameRunnable)
        handlerThread?.quit()
        // A frame already being drawn finishes before its bitmap is recycled.
        handlerThread?.join()
        handlerThread = null
        handler = null
        releaseResources()
    }

    /**
     * Each call stores this frame's luminance, so the next call's effect sees the previous value.
     * Effects that react to change therefore depend on how often this is called.
     */
    fun getAmbilightColours(): FloatArray {
        val colours = ambilightProcessor.processFrame()
        val elapsedMs = System.currentTimeMillis() - effectsStartTimeMs
        val energy = AmbilightEffects.calculateLuminance(colours)
        return AmbilightEffects.apply(
            activeEffect,
            colours,
            elapsedMs,
            1.0f,
            1.2f,
            lastAmbilightLuminance,
            energy
        ).also { lastAmbilightLuminance = energy }
    }

    private fun drawFrame() {
        // A null bitmap means resources were already released, so the frame is skipped.
        val bitmap = analysisBitmap ?: return
        try {
            val canvas = Canvas(bitmap)
            drawAnimatedContent(canvas)
            ambilightProcessor.processFrame(bitmap)
            // frameCount drives the hue shift, so it advances only after a frame is fully drawn
            // and processed.
            frameCount++
        } catch (e: Exception) {
            Log.e(LOG_TAG, "CaptureCardManager.drawFrame failed: ${e.message}")
        }
    }

    private fun drawAnimatedContent(canvas: Canvas) {
        val width = CAPTURE_TEXTURE_SIZE.toFloat()
        val height = CAPTURE_TEXTURE_SIZE.toFloat()
        val barWidth = width / CAPTURE_BAR_COUNT

        // Vertical colour bars whose hues shift a little every frame
        for (index in 0 until CAPTURE_BAR_COUNT) {
            // Bars start 45° apart and shift 2° per frame. For bar 3 at frame 120: 3·45 + 120·2 =
            // 375, which wraps to 15.
            val hue =
                (index * 360f / CAPTURE_BAR_COUNT + frameCount * CAPTURE_HUE_SHIFT_DEGREES) % 360f
            paint.color = Color.HSVToColor(floatArrayOf(hue, CAPTURE_SATURATION, CAPTURE_VALUE))
            canvas.drawRect((index * barWidth), 0f, ((index + 1) * barWidth), height, paint)
        }

        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        // A 6-pixel stroke centred 3 pixels in spans pixels 0–6, so the frame sits fully inside
        // the bitmap.
        canvas.drawRect(3f, 3f, width - 3f, height - 3f, paint)
        // The Paint is shared across frames, so style and alignment are reset to what the next
        // frame's bars and text expect.
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.textSize = 24f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("ValsaTor TEST", width / 2f, height / 2f + 8f, paint)
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Setting analysisBitmap to null here makes later drawFrame calls and latestBitmap readers see
     * no bitmap.
     */
    private fun releaseResources() {
        surface?.release()
        surfaceTexture?.release()
        analysisBitmap?.recycle()
        surface = null
        surfaceTexture = null
        analysisBitmap = null
    }
}
