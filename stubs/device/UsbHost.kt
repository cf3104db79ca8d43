// Stands in for USB serial devices and the system's permission dialog, which Robolectric leaves out.
package device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.*
import android.hardware.usb.UsbConstants.*
import android.hardware.usb.UsbManager.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/** Gives the id that Android derives from the name /dev/bus/usb/BBB/DDD: BBB*1000+DDD. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_device_id(name: String) = name.split('/').takeLast(2).let { (bus, address) -> bus.toInt() * 1000 + address.toInt() }
    }
}

/** Attaches devices; keeps each permission asked until [answer], and the last connection opened. */
@Implements(UsbManager::class)
class ShadowUsbHost : ShadowUsbManager() {
    private val asked = ArrayDeque<Pair<UsbDevice, PendingIntent>>()
    lateinit var connection: UsbDeviceConnection

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        asked += device to pendingIntent
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { connection = it }

    /** Answers the oldest request, as a person does in the dialog. */
    fun answer(granted: Boolean) {
        val (device, intent) = asked.removeFirst()
        if (granted) grantPermission(device)
        intent.send(getApplication(), 0, Intent().putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_PERMISSION_GRANTED, granted))
    }

    /** Attaches a device with a CDC control and a CDC data interface for each port. */
    fun attach(name: String, vid: Int, pid: Int, ports: Int, granted: Boolean): UsbDevice {
        val interfaces = (0 until ports).flatMap { port ->
            listOf(UsbInterface(2 * port, 0, null, USB_CLASS_COMM, 2, 1).apply { setEndpoints(emptyArray()) },
                UsbInterface(2 * port + 1, 0, null, USB_CLASS_CDC_DATA, 0, 0).apply {
                    setEndpoints(arrayOf(UsbEndpoint(0x81 + port, USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(1 + port, USB_ENDPOINT_XFER_BULK, 64, 0)))
                })
        }
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces.toTypedArray()) }
        return UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0", arrayOf(configuration), null,
            false, false, false, false, false).build(IUsbSerialReader.Default()).also { addOrUpdateUsbDevice(it, granted) }
    }
}

val usbHost: ShadowUsbHost get() = Shadow.extract(getApplication().getSystemService(Context.USB_SERVICE))
