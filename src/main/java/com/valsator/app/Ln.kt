package com.valsator.app

/** A single styled text line used when baking the what's-new panel. */
data class Ln(val text: String, val size: Float, val col: Int, val bold: Boolean, val gap: Float)
