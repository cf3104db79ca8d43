// Replaces usb-serial-for-android, which no registry here serves.
package com.hoho.android.usbserial.driver

import android.hardware.usb.*
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A CDC ACM port, through Android's own USB API. */
class UsbSerialPort(
    private val control: UsbInterface?,
    private val data: UsbInterface,
    private val readEndpoint: UsbEndpoint,
    private val writeEndpoint: UsbEndpoint
) {
    private val interfaces = listOfNotNull(control, data)
    private var connection: UsbDeviceConnection? = null
    private var request: UsbRequest? = null

    var dtr = false
        set(value) { field = value; setControlLines() }
    var rts = false
        set(value) { field = value; setControlLines() }

    fun open(connection: UsbDeviceConnection) {
        for (iface in interfaces) {
            if (!connection.claimInterface(iface, true)) throw IOException("Could not claim interface ${iface.id}")
        }
        request = UsbRequest().apply { initialize(connection, readEndpoint) }
        this.connection = connection
    }

    /** Sends SET_LINE_CODING; the values are the ones that CDC line coding carries. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val coding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate)
            .put(stopBits.toByte()).put(parity.toByte()).put(dataBits.toByte())
        controlRequest(0x20, 0, coding.array())
    }

    fun write(src: ByteArray, timeout: Int) {
        if (opened().bulkTransfer(writeEndpoint, src, src.size, timeout) != src.size) throw IOException("Write failed")
    }

    /** Waits for data; a [timeout] of 0 waits until it comes. */
    fun read(dest: ByteArray, timeout: Int): Int {
        val connection = opened()
        val buffer = ByteBuffer.wrap(dest)
        val done = request?.queue(buffer) == true &&
            (if (timeout == 0) connection.requestWait() else connection.requestWait(timeout.toLong())) != null
        if (!done) throw IOException("Read failed")
        return buffer.position()
    }

    fun close() {
        val connection = opened()
        this.connection = null
        request?.close()
        for (iface in interfaces) connection.releaseInterface(iface)
        connection.close()
    }

    private fun opened() = connection ?: throw IOException("Port not open")

    private fun setControlLines() = controlRequest(0x22 /* SET_CONTROL_LINE_STATE */, (if (rts) 2 else 0) or (if (dtr) 1 else 0), null)

    /** A CDC class request to the port's interface. */
    private fun controlRequest(code: Int, value: Int, buffer: ByteArray?) {
        if (opened().controlTransfer(0x21, code, value, (control ?: data).id, buffer, buffer?.size ?: 0, 5000) < 0) {
            throw IOException("Control request $code failed")
        }
    }

    companion object {
        const val DATABITS_8 = 8
        /**
         * Here STOPBITS_1 is 0, the value CDC line coding carries, and setParameters sends it
         * unchanged. In usb-serial-for-android the constant is 1, and its CDC ACM port maps it to
         * 0 before sending.
         */
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}
