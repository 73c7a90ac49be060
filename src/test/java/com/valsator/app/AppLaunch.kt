package com.valsator.app

import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric (not run as a test by name):
 * `mvn -q test -Dtest=AppLaunch -Duri=<video uri> -Dseconds=5`.
 * Prints the app's log while the main looper and the frame loop run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val uri = System.getProperty("uri")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        val seconds = System.getProperty("seconds")?.toLongOrNull() ?: 5
        val app = startApp(uri)
        app.surfaceCreated()
        app.runFrames(seconds * 1000)
        app.finish()
    }
}
