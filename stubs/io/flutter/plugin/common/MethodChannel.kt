// Plain stand-in for the Flutter host's method channel to the app's UI (the Flutter host is not
// rebuilt here): invokeMethod prints each call.
package io.flutter.plugin.common

open class MethodChannel(val name: String) {
    open fun invokeMethod(method: String, arguments: Any?, callback: Any?) {
        println("METHOD CHANNEL $name -- $method $arguments")
    }
}
