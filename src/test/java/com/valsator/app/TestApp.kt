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
    while (!done() && t < maxMs) { runFrames(50); Thread.sleep(5); t += 50 }
    return done()
}
