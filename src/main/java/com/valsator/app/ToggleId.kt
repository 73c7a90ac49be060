/*
 * An internal enum with two toggle identifiers.
 */
package com.valsator.app

internal enum class ToggleId { AMBILIGHT, ATMOSPHERIC }
