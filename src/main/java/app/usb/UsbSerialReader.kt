package app.usb

import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort

/** Drains the port that [handler] opened. [state], changed under this lock: 1 stopped, 2 running, 3 stop asked. */
class UsbSerialReader(private val port: UsbSerialPort, handler: UsbSerialHandler) : Runnable {
    @Volatile
    var state = 1

    override fun run() {
        synchronized(this) { state = 2 }
        val buffer = ByteArray(4096)
        try {
            while (state == 2) port.read(buffer, 0)
        } catch (e: Exception) {
            // After a stop request the port is closed under the read, which ends it quietly.
            if (state == 2) Log.w("UsbSerialReader", "Read failed, reader ends: ${e.message}")
        }
        synchronized(this) { state = 1 }
    }
}
