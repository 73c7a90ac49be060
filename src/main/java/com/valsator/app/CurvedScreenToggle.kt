package com.valsator.app

object CurvedScreenToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Persists first, then passes the same value to the native side.
        Prefs.setCurvedScreen(value)
        XrNativeBridge.setCurvedScreen(value)
    }
}
