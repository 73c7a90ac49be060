/*
 * Session lifecycle states; unrecognised native codes map to UNKNOWN.
 */
package com.valsator.app

enum class XrSessionState {
    UNKNOWN,
    IDLE,
    READY,
    RUNNING,
    STOPPING,
    EXITING,
    FAILED,
}
