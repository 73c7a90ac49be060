package com.valsator.app

/**
 * Private to this file, so other files in the package can declare their own TAG.
 */
private const val TAG = "ValsaTor_HDMI"
