/*
 * Immutable value pairing a text line with size, col, bold and gap.
 */
package com.valsator.app

data class AboutTextLine(val text: String, val size: Float, val col: Int, val bold: Boolean, val gap: Float) {
    /**
     * Prints under the short name Ln instead of the class name.
     */
    override fun toString() = "Ln(text=$text, size=$size, col=$col, bold=$bold, gap=$gap)"
}
