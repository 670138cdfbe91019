// Stand-in for the Flutter embedding, which no registry serves: the link between Dart and the host.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Delivers call to the handler set on channel, as the Dart side does; result gets its answer. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(call, result)
}
