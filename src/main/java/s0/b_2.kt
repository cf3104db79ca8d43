package s0

import android.util.Log
import app.usb.UsbSerialHandler
import com.hoho.android.usbserial.driver.UsbSerialPort

/** Drains the port that [handler] opened. [k], changed under this lock: 1 stopped, 2 running, 3 stop asked. */
class b_2(private val port: UsbSerialPort, private val handler: UsbSerialHandler) : Runnable {
    @Volatile
    var k = 1

    override fun run() {
        synchronized(this) { k = 2 }
        val buffer = ByteArray(4096)
        try {
            while (k == 2) port.read(buffer, 0)
        } catch (e: Exception) {
            // After a stop request the port is closed under the read, which ends it quietly.
            if (k == 2) Log.w("b", "Read failed, reader ends: ${e.message}")
        }
        synchronized(this) { k = 1 }
    }
}
