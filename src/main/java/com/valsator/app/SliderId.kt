/*
 * Lists each slider by a fixed set of enum constants.
 */
package com.valsator.app

enum class SliderId { BRIGHTNESS, DIFFUSION, SATURATION, SCREEN_SCALE, SCREEN_DISTANCE, VIGNETTE }
