// Replaces usb-serial-for-android, which no registry here serves.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants.*
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

object UsbSerialProber {
    fun getDefaultProber() = this

    fun findAllDrivers(usbManager: UsbManager) =
        usbManager.deviceList.values.map(::CdcAcmSerialDriver).filter { it.ports.isNotEmpty() }
}

/** A port for each CDC data interface with a bulk IN and a bulk OUT endpoint, in the device's order. */
class CdcAcmSerialDriver(val device: UsbDevice) {
    val ports = (0 until device.interfaceCount).mapNotNull { i ->
        val data = device.getInterface(i)
        val bulk = (0 until data.endpointCount).map(data::getEndpoint).filter { it.type == USB_ENDPOINT_XFER_BULK }
        val readEndpoint = bulk.find { it.direction == USB_DIR_IN }
        val writeEndpoint = bulk.find { it.direction == USB_DIR_OUT }
        // Its CDC control interface, if any, stands just before it.
        val control = device.takeIf { i > 0 }?.getInterface(i - 1)?.takeIf { it.interfaceClass == USB_CLASS_COMM }
        if (data.interfaceClass != USB_CLASS_CDC_DATA || readEndpoint == null || writeEndpoint == null) null
        else UsbSerialPort(control, data, readEndpoint, writeEndpoint)
    }
}
