package com.valsator.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity as the launcher does, optionally with a video URI. */
fun startApp(uri: Uri? = null): MainActivity {
    val intent = Intent(Intent.ACTION_MAIN).setClassName("com.valsator.app", MainActivity::class.java.name)
    if (uri != null) intent.action = Intent.ACTION_VIEW
    intent.data = uri
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Plays the GL thread's part: the surface is created once, then frames are drawn while the main looper runs. */
fun MainActivity.surfaceCreated() {
    renderer.onSurfaceCreated(null, null)
    renderer.onSurfaceChanged(null, 1280, 720)
}

fun MainActivity.runFrames(millis: Long, frameMs: Long = 16) {
    var t = 0L
    while (t < millis) {
        renderer.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs))
        t += frameMs
    }
}

/** A copy of a test resource as a file, for file:// URIs. */
fun resourceFile(name: String, dir: java.io.File = java.nio.file.Files.createTempDirectory("valsator").toFile()): java.io.File =
    java.io.File(dir, name).also { f -> MainActivity::class.java.classLoader!!.getResourceAsStream(name)!!.use { it.copyTo(f.outputStream()) } }

/** Runs frames until [done] holds or [maxMs] of looper time have passed. */
fun MainActivity.runFramesUntil(maxMs: Long = 10_000, done: () -> Boolean): Boolean {
    var t = 0L
    while (!done() && t < maxMs) { runFrames(50); Thread.sleep(20); t += 50 }
    return done()
}

/** Sends a touch at panel pixel ([px], [py]) of the menu (1536 × 864 on the screen quad) to the GL view. */
fun MainActivity.touchPanel(px: Float, py: Float, action: Int) {
    val local = floatArrayOf((px / 1536f - 0.5f) * 2f * 1.25f * 0.85f, (0.5f - py / 864f) * 2f * 0.703f * 0.85f, 0f, 1f)
    val world = FloatArray(4); android.opengl.Matrix.multiplyMV(world, 0, screenController.getScreenMatrix(), 0, local, 0)
    val (view, proj) = renderer.monoMatrices()
    val clip = FloatArray(4); android.opengl.Matrix.multiplyMV(clip, 0, GLRenderer.mvp(proj, view, FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }), 0, world, 0)
    val (w, h) = renderer.viewSize
    val x = (clip[0] / clip[3] * 0.5f + 0.5f) * w; val y = (0.5f - clip[1] / clip[3] * 0.5f) * h
    val t = android.os.SystemClock.uptimeMillis()
    glView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0))
}

fun MainActivity.tapPanel(px: Float, py: Float) {
    touchPanel(px, py, android.view.MotionEvent.ACTION_DOWN)
    touchPanel(px, py, android.view.MotionEvent.ACTION_UP)
    runFrames(20)
}
