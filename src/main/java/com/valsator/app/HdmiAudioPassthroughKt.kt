package com.valsator.app

/**
 * Log tag shared by the HDMI audio and camera classes in this package.
 */
internal const val TAG = "ValsaTor_HDMI"
