package app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What the Dart side gets for a call: each answer, an error as its code. */
class Answers : ArrayList<Any?>(), MethodChannel.Result {
    override fun success(result: Any?) { add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { add(errorCode) }
    override fun notImplemented() { add("notImplemented") }
}

fun MainActivity.send(method: String, vararg arguments: Pair<String, Any?>) = Answers().also {
    flutterEngine.dartExecutor.binaryMessenger.send(USB_SERIAL_CHANNEL, MethodCall(method, mapOf(*arguments)), it)
}
