/*
 * Immutable tracking snapshot whose defaults are the no-provider state TrackingManager resets to.
 */
package com.valsator.app

data class TrackingStatus(
    val trackingAvailable: Boolean = false,
    val providerType: String = "None",
    val runtimeName: String = "Unavailable",
    val lastTrackingUpdate: Long = 0L,
    val poseValid: Boolean = false
)
