/*
 * Decides whether XR can run by combining a native loader check with device-identity heuristics,
 * and caches the result for later queries. Until initialise runs, currentStatus returns a disabled
 * placeholder.
 */
package com.valsator.app

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Decides whether the XR runtime can be enabled on this device.
 */
object XRPlatform {
    private const val LOG_TAG = "ValsaTor"

    data class RuntimeStatus(
        val enabled: Boolean,
        val isQuestLikeDevice: Boolean,
        val hasHeadTrackingFeature: Boolean,
        val hasOpenXRLoader: Boolean,
        val reason: String
    )

    /**
     * Volatile so reads on other threads see the latest status written by initialise.
     */
    @Volatile
    private var lastStatus: RuntimeStatus = RuntimeStatus(
        enabled = false,
        isQuestLikeDevice = false,
        hasHeadTrackingFeature = false,
        hasOpenXRLoader = false,
        reason = "XRPlatform not initialised"
    )

    fun initialise(context: Context): RuntimeStatus {
        /**
         * Recorded and logged only; it does not affect enabled.
         */
        val headTracking = context.packageManager.hasSystemFeature("android.hardware.vr.headtracking")
        val questLike = isQuestLikeDevice()
        val loaderAvailable = XrNativeBridge.load()

        val enabled = loaderAvailable && questLike
        /**
         * The loader check comes first, so a device that has no loader and is not Quest-like gets
         * the loader reason.
         */
        val reason = when {
            !loaderAvailable -> "OpenXR loader dependency unavailable on classpath"
            !questLike -> "Non-Quest Android device/emulator; XR session disabled safely"
            else -> "Quest/OpenXR runtime foundation available (headTracking=$headTracking)"
        }

        lastStatus = RuntimeStatus(
            enabled = enabled,
            isQuestLikeDevice = questLike,
            hasHeadTrackingFeature = headTracking,
            hasOpenXRLoader = loaderAvailable,
            reason = reason
        )

        Log.i(
            LOG_TAG,
            "XRPlatform: enabled=${lastStatus.enabled}, questLike=$questLike, headTracking=$headTracking, loader=$loaderAvailable, reason=${lastStatus.reason}"
        )
        return lastStatus
    }

    fun currentStatus(): RuntimeStatus = lastStatus

    /**
     * Only logs; lastStatus is not reset, so currentStatus keeps returning the last initialise
     * result.
     */
    fun shutdown() {
        Log.i(LOG_TAG, "XRPlatform: shutdown")
    }

    private fun isQuestLikeDevice(): Boolean {
        // Lowercasing makes the substring checks case-insensitive, and orEmpty turns a null field
        // into an empty string that matches nothing; for example, manufacturer "Oculus" becomes
        // "oculus" and matches.
        val manufacturer = Build.MANUFACTURER?.lowercase().orEmpty()
        val brand = Build.BRAND?.lowercase().orEmpty()
        val model = Build.MODEL?.lowercase().orEmpty()
        val device = Build.DEVICE?.lowercase().orEmpty()
        val product = Build.PRODUCT?.lowercase().orEmpty()

        return manufacturer.contains("oculus") ||
            manufacturer.contains("meta") ||
            brand.contains("oculus") ||
            brand.contains("meta") ||
            model.contains("quest") ||
            device.contains("quest") ||
            product.contains("quest")
    }
}
