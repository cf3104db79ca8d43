/*
 * Checks UsbSerialHandler one call at a time over the usb_serial channel, against devices attached
 * to the USB manager shadow. Each test starts a fresh activity with a granted two-port device, id
 * 1002. locked() adds one-port devices without permission on bus 2, giving ids 2001, 2002 and so
 * on. Reader threads are found by name and joined with timeouts. Permission answers arrive by
 * answering the stub dialog and draining the main looper.
 */
package app

import android.content.Intent
import android.os.Looper
import device.usbHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbSerialHandlerTest {
    private val app = Robolectric.setupActivity(MainActivity::class.java)
    private val id = usbHost.attach("/dev/bus/usb/001/002", 1, 2, 2, true).deviceId
    private var devices = 0
    private fun locked() = usbHost.attach("/dev/bus/usb/002/00${++devices}", 3, 4, 1, false).deviceId
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * single() fails the test unless the call answered exactly once.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) = app.send(method, *arguments).single()

    /** Gives the reader that connect starts, running a while later. */
    private fun connect(): Thread {
        // Threads that were alive before the call are subtracted, so only a new UsbSerialReader
        // counts. If it is still alive after a 200 ms join, its read loop is blocking rather than
        // ending at once.
        val before = Thread.getAllStackTraces().keys
        assertEquals(true, call("connect", "deviceId" to id, "portNum" to 1))
        return (Thread.getAllStackTraces().keys - before).single { it.name == "UsbSerialReader" }.apply { join(200); assertTrue(isAlive) }
    }

    private fun ended(reader: Thread) = !reader.apply { join(5000) }.isAlive

    @Test
    fun listDevices() {
        locked()
        usbHost.attach("/dev/bus/usb/002/009", 5, 6, 0, true)
        val ports = call("listDevices") as List<*>
        // Device 1002 gives ports 0 and 1 and locked device 2001 gives port 0. Device 2009 has no
        // ports, so it is left out.
        assertEquals(listOf("1002/0", "1002/1", "2001/0"), ports.map { (it as Map<*, *>)["deviceId"].toString() + "/" + it["portNum"] }.sorted())
        assertTrue(mapOf("deviceId" to 1002, "vid" to 1, "pid" to 2, "deviceName" to "/dev/bus/usb/001/002",
            "portNum" to 1, "driverType" to "CdcAcmSerialDriver") in ports)
    }

    @Test
    fun connectWriteDisconnect() {
        val first = connect()
        val reader = connect()
        // A second connect ends the reader that the first one started.
        assertTrue(ended(first))

        val line = "hello\n".toByteArray()
        assertEquals(line.size, call("write", "data" to line))
        val device = shadowOf(usbHost.connection).outgoingDataStream
        assertArrayEquals(line, device.readNBytes(device.available()))

        assertEquals(null, call("disconnect"))
        assertTrue(ended(reader))
        assertEquals("NOT_CONNECTED", call("write", "data" to line))
    }

    @Test
    fun permissionsFromTheDialog() {
        val device = locked()
        assertEquals(false, call("hasPermission", "deviceId" to device))
        // The two requests wait in order, and answer settles the oldest first, so granted gets
        // true and denied gets false.
        val granted = app.send("requestPermission", "deviceId" to device)
        val denied = app.send("requestPermission", "deviceId" to locked())
        usbHost.answer(true)
        idle()
        assertEquals(listOf(true), granted)
        assertEquals(true, call("hasPermission", "deviceId" to device))
        usbHost.answer(false)
        idle()
        assertEquals(listOf(false), denied)
    }

    @Test
    fun permissionBroadcastWithoutGrantAnswersFalseOnce() {
        val answers = app.send("requestPermission", "deviceId" to locked())
        repeat(2) {
            // This broadcast carries no device and no grant. It is sent twice but settles the
            // pending request only once, with false.
            app.sendBroadcast(Intent("com.tinytoolscloud.vahapos.vaha2.USB_PERMISSION").setPackage(app.packageName))
            idle()
        }
        assertEquals(listOf(false), answers)
    }

    @Test
    fun errors() {
        assertEquals("NOT_FOUND", call("connect", "deviceId" to 9))
        assertEquals("NO_PERMISSION", call("connect", "deviceId" to locked()))
        // Device 1002 has only ports 0 and 1, so portNum 2 fails.
        assertEquals("CONNECT_FAILED", call("connect", "deviceId" to id, "portNum" to 2))
        assertEquals("NO_DATA", call("write"))
        assertEquals("NOT_FOUND", call("requestPermission", "deviceId" to 9))
        // A device that is already granted answers true at once, with no dialog.
        assertEquals(true, call("requestPermission", "deviceId" to id))
        assertEquals("notImplemented", call("read"))
    }
}
