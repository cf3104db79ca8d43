/*
 * Runs one pass over the channel and prints each answer rather than asserting it. The
 * device/UsbHost helpers add devices to the USB manager shadow, Answers collects what the handler
 * gives back, and the permission dialog is answered by hand before the main looper is drained.
 */
package app

import android.os.Looper
import device.usbHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app, plugs in two serial devices and makes each call as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class UsbSerialExample {
    @Test
    fun run() {
        val app = Robolectric.setupActivity(MainActivity::class.java)
        fun call(method: String, vararg arguments: Pair<String, Any?>) = app.send(method, *arguments).also { println("$method -> ${it.joinToString()}") }
        // The name gives id 1002, from bus 1 and address 2. The device has two ports and no
        // permission; the second device has one port and is already granted.
        val id = usbHost.attach("/dev/bus/usb/001/002", 0x2341, 0x43, 2, false).deviceId
        usbHost.attach("/dev/bus/usb/001/003", 0x403, 0x6001, 1, true)

        call("listDevices")
        call("hasPermission", "deviceId" to id)
        // This answer comes only after the dialog is answered and the main looper delivers the
        // broadcast, so it is printed later rather than through call.
        val permission = app.send("requestPermission", "deviceId" to id)
        usbHost.answer(true)
        shadowOf(Looper.getMainLooper()).idle()
        println("requestPermission -> ${permission.joinToString()}")
        call("connect", "deviceId" to id, "portNum" to 1, "baudRate" to 115200)
        call("write", "data" to "hello device\n".toByteArray())
        // Written bytes land in the Robolectric shadow of the last connection opened, so they can
        // be read back here.
        val device = shadowOf(usbHost.connection).outgoingDataStream
        println("device got: ${String(device.readNBytes(device.available()))}")
        call("disconnect")
    }
}
