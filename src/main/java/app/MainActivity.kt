/*
 * Connects the usb_serial method channel to a UsbSerialHandler built on the application context,
 * so that Dart calls on that channel reach it once the engine is configured.
 */
package app

import app.usb.UsbSerialHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

const val USB_SERIAL_CHANNEL = "usb_serial"

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, USB_SERIAL_CHANNEL)
            .setMethodCallHandler(UsbSerialHandler(applicationContext))
    }
}
