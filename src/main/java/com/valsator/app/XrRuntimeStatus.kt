/*
 * Immutable snapshot of the OpenXR runtime and session; its defaults describe an absent,
 * uninitialised runtime whose session state is UNKNOWN.
 */
package com.valsator.app

data class XrRuntimeStatus(
    val runtimeAvailable: Boolean = false,
    val sessionCreated: Boolean = false,
    val runtimeName: String = "Unavailable",
    val runtimeVersion: String = "0",
    val currentSessionState: XrSessionState = XrSessionState.UNKNOWN,
    val systemId: Long = 0L,
    val systemName: String = "Unknown",
    val enabledExtensions: List<String> = emptyList(),
    val diagnosticMessage: String = "Not initialised",
)
