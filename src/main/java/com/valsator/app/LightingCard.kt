/*
 * Immutable value of float positions, a label, an on flag and t.
 */
package com.valsator.app

data class LightingCard(val cardT: Float, val cardB: Float, val labelY: Float,
    val togT: Float, val togB: Float, val sldY: Float, val label: String, val on: Boolean, val t: Float) {
    /**
     * Prints under the short name Card rather than LightingCard, listing every field.
     */
    override fun toString() =
        "Card(cardT=$cardT, cardB=$cardB, labelY=$labelY, togT=$togT, togB=$togB, sldY=$sldY, label=$label, on=$on, t=$t)"
}
