/*
 * Immutable value holding one line's text, styling fields and an optional Bitmap.
 */
package com.valsator.app

import android.graphics.Bitmap

/**
 * img defaults to null, so text-only lines can omit it.
 */
data class CreditLine(val text: String, val size: Float, val col: Int, val bold: Boolean, val gap: Float, val img: Bitmap? = null) {
    /**
     * Prints under the short name Ln, like AboutTextLine.
     */
    override fun toString() = "Ln(text=$text, size=$size, col=$col, bold=$bold, gap=$gap, img=$img)"
}
