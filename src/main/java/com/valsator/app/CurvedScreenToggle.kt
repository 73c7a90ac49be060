package com.valsator.app

object CurvedScreenToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Persists first, then passes the same value to the native side when the library is loaded.
        Prefs.curvedScreen = value
        if (XrNativeBridge.load()) XrNativeBridge.setCurvedScreen(value)
    }
}
