/*
 * Immutable value with l and r floats, three text fields and idx.
 */
package com.valsator.app

data class GlowCard(val l: Float, val r: Float, val title: String, val desc: String, val price: String, val idx: Int)
