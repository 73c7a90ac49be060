package com.valsator.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * Holds the open USB device connection. The permission broker stashes the
 * connection it gets from openDevice() here for MainActivity to pick up.
 */
object UsbConnectionHolder {
    @Volatile
    var device: UsbDevice? = null

    @Volatile
    var connection: UsbDeviceConnection? = null

    fun set(dev: UsbDevice, conn: UsbDeviceConnection) {
        device = dev
        connection = conn
    }

    /**
     * Only drops the references; closing the connection is left to the caller.
     */
    fun clear() {
        device = null
        connection = null
    }

    /**
     * Checks only the connection; device is not consulted.
     */
    val isOpen: Boolean get() = connection != null
}
