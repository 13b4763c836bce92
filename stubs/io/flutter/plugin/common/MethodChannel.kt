// Stand-in for Flutter's method channels, which no registry serves: just what this app calls.
// The messenger holds each channel's handler by name, so that a test or the start example can play
// the Dart side, and keeps the calls that native code sends to Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    // Plays a Dart call on the named channel.
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel)!!.onMethodCall(call, result)
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}
