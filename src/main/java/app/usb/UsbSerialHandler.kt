/*
 * Connects a Flutter method channel to USB serial adapters found by usb-serial-for-android: it
 * lists their ports, checks and requests USB permission, opens one port, writes bytes to it and
 * closes it. One open port lives in `serial` and its background reader in `ioThread`. Both are
 * replaced only through "connect", which first calls disconnect, so at most one port and one
 * reader are held at a time. "connect" refuses a device without permission, so permission has to
 * be granted first. A permission request answers its Flutter result later, from a receiver that
 * fires when the system broadcasts the user's choice.
 */
package app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import compat.ReceiverCompat

/**
 * Handles USB Serial communication.
 * Uses usb-serial-for-android library.
 */
class UsbSerialHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    private val TAG = "UsbSerialHandler"
    /**
     * The same action string is used in the PendingIntent, in the receiver's IntentFilter and in
     * the check in onReceive, so all three must stay equal or the permission reply never arrives.
     */
    private val ACTION_USB_PERMISSION = "com.tinytoolscloud.vahapos.vaha2.USB_PERMISSION"
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The currently open port, or null when nothing is connected. "write" reads it, and disconnect
     * closes it and clears it.
     */
    private var serial: UsbSerialPort? = null
    /**
     * The reader bound to `serial`. disconnect signals it to stop through its `state` field.
     */
    private var ioThread: UsbSerialReader? = null

    /** BroadcastReceiver for USB permission result. */
    private inner class UsbPermissionReceiver(
        private val result: MethodChannel.Result,
        private val requested: UsbDevice
    ) : BroadcastReceiver() {
        /**
         * Ignores other actions and broadcasts naming a different device. The first matching
         * broadcast answers the pending Flutter result.
         */
        override fun onReceive(receivedContext: Context, intent: Intent) {
            if (intent.action != ACTION_USB_PERMISSION) return
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }
            // It answers only for its own device.
            if (device != null && device != requested) return
            // If the extra is missing, this defaults to false, so the Dart side sees a denial
            // rather than an error.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            Log.i(TAG, "USB_PERMISSION result: device=${device?.deviceName} granted=$granted")
            // Unregister receiver
            try {
                // Unregistering makes this receiver deliver at most one reply, since a Flutter
                // result may be answered only once.
                context.unregisterReceiver(this)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister USB permission receiver: ${e.message}")
            }
            result.success(granted)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listDevices" -> {
                val availableDrivers = UsbSerialProber.getDefaultProber()
                    .findAllDrivers(usbManager)
                // Each port of each driver becomes one map. For example, a two-port adapter yields
                // two entries with the same deviceId and portNum 0 and 1.
                val devices = availableDrivers.flatMap { driver ->
                    driver.ports.mapIndexed { portNum, _ ->
                        mapOf(
                            "deviceId" to driver.device.deviceId,
                            "vid" to driver.device.vendorId,
                            "pid" to driver.device.productId,
                            "deviceName" to driver.device.deviceName,
                            "portNum" to portNum,
                            "driverType" to driver.javaClass.simpleName
                        )
                    }
                }
                result.success(devices)
            }

            "connect" -> {
                val deviceId = call.argument<Int>("deviceId")
                // A missing portNum falls back to 0, and a missing baudRate falls back to 9600.
                val portNum = call.argument<Int>("portNum") ?: 0
                val baudRate = call.argument<Int>("baudRate") ?: 9600

                // Tears down any previous port and reader before a new one is opened, even if this
                // connect then fails.
                disconnect()

                val availableDrivers = UsbSerialProber.getDefaultProber()
                    .findAllDrivers(usbManager)

                // A missing deviceId argument is null, which matches no device, so it ends in
                // NOT_FOUND.
                val driver = availableDrivers.find { it.device.deviceId == deviceId }
                if (driver == null) {
                    result.error("NOT_FOUND", "No driver found for device $deviceId", null)
                    return
                }

                if (!usbManager.hasPermission(driver.device)) {
                    result.error("NO_PERMISSION", "No USB permission for device $deviceId", null)
                    return
                }

                val connection = usbManager.openDevice(driver.device)
                if (connection == null) {
                    result.error("OPEN_FAILED", "Failed to open USB connection", null)
                    return
                }

                try {
                    // A portNum outside the driver's port list throws here and is reported as
                    // CONNECT_FAILED by the catch below.
                    val port = driver.ports[portNum]
                    port.open(connection)
                    port.setParameters(
                        baudRate,
                        UsbSerialPort.DATABITS_8,
                        UsbSerialPort.STOPBITS_1,
                        UsbSerialPort.PARITY_NONE
                    )
                    // The port is configured as 8 data bits, 1 stop bit, no parity, and DTR and
                    // RTS are raised after the port is opened.
                    port.dtr = true
                    port.rts = true
                    // `serial` is assigned before the reader is built, so the catch below can
                    // close the port if a later step throws.
                    serial = port

                    val reader = UsbSerialReader(port, this)
                    ioThread = reader
                    // State 1 means stopped; the reader may only be started from there
                    if (reader.state != 1) {
                        throw IllegalStateException("already started")
                    }
                    Thread(reader, UsbSerialReader::class.java.simpleName).start()
                    result.success(true)
                } catch (e: Exception) {
                    // Releases both the port and the raw connection, so a failed connect leaves
                    // nothing open and `serial` at null.
                    try { serial?.close() } catch (_: Exception) {}
                    serial = null
                    try { connection.close() } catch (_: Exception) {}
                    result.error("CONNECT_FAILED", e.message, null)
                }
            }

            "disconnect" -> {
                disconnect()
                result.success(null)
            }

            "write" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("NO_DATA", "No data provided", null)
                    return
                }
                val port = serial
                if (port == null) {
                    result.error("NOT_CONNECTED", "No port open", null)
                    return
                }
                try {
                    // Uses a 1000 ms timeout. On success the reply is the length of the given
                    // array.
                    port.write(data, 1000)
                    result.success(data.size)
                } catch (e: Exception) {
                    result.error("WRITE_FAILED", e.message, null)
                }
            }

            "hasPermission" -> {
                val deviceId = call.argument<Int>("deviceId")
                // This searches every attached USB device, not only those with a serial driver, so
                // it can return true for a device that "connect" would then report as NOT_FOUND.
                val device = usbManager.deviceList.values.find { it.deviceId == deviceId }
                result.success(device != null && usbManager.hasPermission(device))
            }

            "requestPermission" -> {
                val deviceId = call.argument<Int>("deviceId")
                val device = usbManager.deviceList.values.find { it.deviceId == deviceId }
                if (device == null) {
                    result.error("NOT_FOUND", "Device not found", null)
                    return
                }
                if (usbManager.hasPermission(device)) {
                    result.success(true)
                    return
                }
                // Register a one-shot BroadcastReceiver for the USB permission result,
                // then use a PendingIntent with the app package so the system delivers it directly.
                val flags =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                    else 0
                val permissionIntent = Intent(ACTION_USB_PERMISSION).apply {
                    // Setting the package makes the broadcast explicit, so it is delivered only to
                    // this app.
                    setPackage(context.packageName)
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 0, permissionIntent, flags
                )

                // The receiver keeps the pending result. Nothing in this branch answers it
                // directly.
                val receiver = UsbPermissionReceiver(result, device)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ReceiverCompat.registerReceiver(
                        context,
                        receiver,
                        IntentFilter(ACTION_USB_PERMISSION)
                    )
                } else {
                    context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION))
                }
                // Returns without replying. The reply comes later from
                // UsbPermissionReceiver.onReceive.
                usbManager.requestPermission(device, pendingIntent)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * The reader's state is changed while holding its lock. Only a reader in state 2 is asked to
     * stop, and a reader in any other state is left as it is. The reference is dropped and the
     * port closed either way, and close errors are ignored so disconnect never throws.
     */
    private fun disconnect() {
        val reader = ioThread
        if (reader != null) {
            synchronized(reader) {
                // State 2 means running; 3 asks the reader to stop
                if (reader.state == 2) {
                    Log.i("UsbSerialReader", "Stop requested")
                    reader.state = 3
                }
            }
        }
        ioThread = null
        try { serial?.close() } catch (_: Exception) {}
        serial = null
    }
}
