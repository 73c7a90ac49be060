/*
 * Finds USB video-class (UVC) capture devices and opens a `UsbDeviceConnection` to one, passing
 * the device and connection to `UsbConnectionHolder.set`. A receiver installed by `register()`
 * handles attach, detach and permission broadcasts. Attaches and rescans go through
 * `requestOrOpen`, which waits for the CAMERA permission and then tries a direct open. Permission
 * grants and launch intents go straight to `openCaptureDevice`. `activeDevice` and
 * `activeConnection` are the shared state: both are set on every successful open and cleared
 * together only when that same device detaches. `register()` and `unregister()` are paired, and
 * the `registered` flag makes repeated calls harmless.
 */
package com.valsator.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * File-private tag; every log line from this class uses it, so one filter shows the whole
 * detection flow.
 */
private const val TAG = "ValsaTor_HDMI"
/**
 * Custom action for the USB permission result; the receiver's filter lists it, so a broadcast
 * carrying it reaches the same receiver as attach and detach.
 */
private const val ACTION_USB_PERMISSION = "com.valsator.app.USB_PERMISSION"

class UvcDetector(private val context: Context) {

    private val usbManager: UsbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Open connection and the device it belongs to; both are written on a successful open and
     * cleared together on detach of that device.
     */
    private var activeConnection: UsbDeviceConnection? = null
    private var activeDevice: UsbDevice? = null
    /**
     * Epoch millis of the last "waiting for permission" log; starting at 0 means the first wait is
     * always logged.
     */
    private var lastWaitLogMs: Long = 0
    /**
     * Guards `registerReceiver` and `unregisterReceiver` so each runs only once per
     * register/unregister cycle.
     */
    @Volatile
    private var registered = false

    @Volatile
    private var brokerLaunchMs = 0L

    /**
     * Main-thread handler that runs the 1 s delayed retries of `openWithRetry`.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Broadcasts `ACTION_USB_PERMISSION` back to this app; `FLAG_MUTABLE` lets the sender add
     * extras such as the device and the grant flag, which the receiver reads.
     */
    private val permissionIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Dispatches on the action. Attach and detach ignore devices that are not UVC, while the
     * permission branch opens whatever device the extra names.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // A broadcast without a usable device extra is dropped.
                    val device = extractDevice(intent) ?: return
                    if (!isUvcDevice(device)) return
                    Log.d(TAG, "HDMI Capture Device Autodetected: ${device.deviceName}")
                    // Routed through `requestOrOpen`, so the already-open check and the CAMERA
                    // check both apply.
                    requestOrOpen(device)
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = extractDevice(intent) ?: return
                    if (!isUvcDevice(device)) return
                    Log.d(TAG, "HDMI Capture Device Disconnected")
                    // Copied to a local so the null check and the name comparison read the same
                    // value.
                    val currentDevice = activeDevice
                    // Devices are matched by `deviceName`; detaching some other UVC device leaves
                    // the current connection open.
                    if (currentDevice != null && currentDevice.deviceName == device.deviceName) {
                        activeConnection?.close()
                        activeConnection = null
                        activeDevice = null
                        Log.d(TAG, "USB connection closed after detach")
                    }
                }

                ACTION_USB_PERMISSION -> {
                    val device = extractDevice(intent) ?: return
                    // A missing extra reads as false and is handled as a denial.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (granted) {
                        Log.d(TAG, "USB permission granted for ${device.deviceName}")
                        // Skips the CAMERA and already-open checks that `requestOrOpen` makes.
                        openCaptureDevice(device)
                    } else {
                        Log.d(TAG, "USB permission denied by user for ${device.deviceName}")
                    }
                }
            }
        }
    }

    /** Register the receiver for USB attach / detach / permission callbacks, then scan. */
    fun register() {
        // Registration happens once, but the rescan below runs on every call.
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(ACTION_USB_PERMISSION)
            }
            // On API 33+ the export flag is passed; `RECEIVER_NOT_EXPORTED` keeps other apps from
            // sending these actions to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            // Set only after `registerReceiver` returns, so a registration that throws leaves the
            // flag false.
            registered = true
        }
        // Pick up any capture device that is already attached.
        rescan()
    }

    /**
     * Every attached UVC device goes through `requestOrOpen`. With several attached, each
     * successful open closes the connection before it and overwrites `activeDevice`, so the last
     * one opened becomes active.
     */
    fun rescan() {
        for (device in usbManager.deviceList.values) {
            if (isUvcDevice(device)) {
                Log.d(TAG, "HDMI Capture Device present: ${device.deviceName}")
                requestOrOpen(device)
            }
        }
    }

    /** Unregister the receiver. */
    fun unregister() {
        if (registered) {
            // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
            // registered; that case is swallowed.
            try {
                context.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                // ignore if already unregistered
            }
            // Cleared even when `unregisterReceiver` threw, so a later `register()` registers
            // again.
            registered = false
        }
    }

    /**
     * Called when the CAMERA runtime permission was just granted: rescans the UVC devices that
     * are already attached, since USB access was deferred until now.
     */
    fun onCameraPermissionGranted() {
        Log.d(TAG, "Camera permission granted — scanning for already-attached UVC devices")
        // Same walk as `rescan`, minus the per-device log.
        for (device in usbManager.deviceList.values) {
            if (isUvcDevice(device)) requestOrOpen(device)
        }
    }

    /**
     * Handles a launch by a USB_DEVICE_ATTACHED intent: opens the UVC device it names right away,
     * retrying while the open fails.
     * Returns true when the intent named a UVC device and was consumed.
     */
    fun handleAttachIntent(intent: Intent): Boolean {
        // Returns false for any intent not consumed here, leaving it to the caller.
        if (intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return false
        val device = extractDevice(intent) ?: return false
        if (!isUvcDevice(device)) return false
        Log.d(TAG, "Launched via USB attach intent for ${device.deviceName} — opening directly (hasPermission=${usbManager.hasPermission(device)})")
        // Five retries after the first try means up to six opens, 1 s apart. The CAMERA check is
        // bypassed on this path.
        openWithRetry(device, 5)
        return true
    }

    /**
     * Success is read from `activeConnection`, which `openCaptureDevice` sets. With `attemptsLeft`
     * = 5, opens run at 0, 1, 2, 3, 4 and 5 s, and the call made with 0 schedules nothing further.
     */
    private fun openWithRetry(device: UsbDevice, attemptsLeft: Int) {
        openCaptureDevice(device)
        if (activeConnection == null && attemptsLeft > 0) {
            Log.d(TAG, "Open failed (hasPermission=${usbManager.hasPermission(device)}) — retrying in 1s, $attemptsLeft attempts left")
            mainHandler.postDelayed({
                // The device is looked up again by name, because after a second it may be gone or
                // re-enumerated; if it is absent, the chain stops.
                val again = usbManager.deviceList.values.firstOrNull { it.deviceName == device.deviceName }
                if (again != null) openWithRetry(again, attemptsLeft - 1)
                else Log.d(TAG, "Device ${device.deviceName} vanished — stopping retries")
            }, 1000)
        }
    }

    /** Whether the CAMERA runtime permission is held. */
    private fun hasCameraPermission(): Boolean =
        context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Open a detected capture device once CAMERA is granted and the USB open succeeds. If the
     * device can't be opened yet, only logs (rate-limited) that it is waiting for USB permission.
     */
    private fun requestOrOpen(device: UsbDevice) {
        // Already open for this device? Don't re-open.
        if (activeDevice?.deviceName == device.deviceName && activeConnection != null) {
            // Repeated attach broadcasts or rescans end here without opening a second connection.
            Log.d(TAG, "Device ${device.deviceName} already open")
            return
        }
        // Wait for CAMERA before touching USB.
        if (!hasCameraPermission()) {
            // Returns without touching USB; `onCameraPermissionGranted` walks the devices again
            // once CAMERA is granted.
            Log.d(TAG, "CAMERA permission not yet granted — USB access deferred")
            return
        }

        // Try to open directly; without USB permission this returns null (or throws).
        val conn = try { usbManager.openDevice(device) } catch (e: Exception) { null }
        // Same bookkeeping as `openCaptureDevice`, but with the shorter identity log from
        // `logInterfaces`.
        if (conn != null) {
            activeConnection?.close()
            activeConnection = conn
            activeDevice = device
            UsbConnectionHolder.set(device, conn)
            Log.d(TAG, "SUCCESS: opened ${device.deviceName} directly (permission already granted)")
            logInterfaces(device, conn)
            return
        }
        // No permission yet: log at most every 3 s while waiting.
        if (System.currentTimeMillis() - lastWaitLogMs > 3000) {
            // One timestamp is shared by all devices. Calls at t, t+1000 and t+2500 ms log only at
            // t, and the next log comes after t+3000.
            lastWaitLogMs = System.currentTimeMillis()
            Log.d(TAG, "No USB permission yet for ${device.deviceName} — waiting for the system 'Allow USB device' prompt (plug the card in and tap Allow / Always)")
        }
    }

    /** Logs the device identity and the connection's file descriptor. */
    private fun logInterfaces(device: UsbDevice, conn: UsbDeviceConnection) {
        // Hex without padding or prefix, for example vendorId 1234 becomes "4d2".
        val vid = device.vendorId.toString(16)
        val pid = device.productId.toString(16)
        Log.d(TAG, "Device identity: vid=0x$vid pid=0x$pid product=${device.productName} fd=${conn.fileDescriptor}")
    }

    /**
     * Opens with no CAMERA or already-open check; on success it records the connection as active
     * and logs each interface. A failed open only logs and leaves any earlier `activeDevice` and
     * `activeConnection` as they were.
     */
    private fun openCaptureDevice(device: UsbDevice) {
        // Without USB permission this throws; it counts as a failed open, so the retry goes on.
        val connection = try { usbManager.openDevice(device) } catch (e: Exception) { null }
        if (connection != null) {
            activeConnection?.close()
            activeConnection = connection
            activeDevice = device
            UsbConnectionHolder.set(device, connection)
            Log.d(TAG, "SUCCESS: USB Device opened cleanly. File Descriptor: ${connection.fileDescriptor}")
            // Diagnostic: log device identity + interfaces.
            val vid = device.vendorId.toString(16)
            val pid = device.productId.toString(16)
            Log.d(TAG, "Device identity: vid=0x$vid pid=0x$pid product=${device.productName} manufacturer=${device.manufacturerName}")
            // One log line per interface, giving its class, subclass and endpoint count.
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                Log.d(TAG, "  interface[$i]: class=${iface.interfaceClass} subclass=${iface.interfaceSubclass} endpoints=${iface.endpointCount}")
            }
        } else {
            Log.d(TAG, "ERROR: Failed to open USB device ${device.deviceName}")
        }
    }

    /** Safe device extraction across API 33+ intent signatures. */
    private fun extractDevice(intent: Intent): UsbDevice? {
        // API 33+ uses the typed overload and older releases the deprecated one; both give null
        // when the extra is missing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    /** Match any device advertising the UVC video class (0x0E). */
    private fun isUvcDevice(device: UsbDevice): Boolean {
        // A device that declares its class per interface fails this test, so every interface is
        // scanned; one video interface is enough.
        if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
        }
        return false
    }
}
