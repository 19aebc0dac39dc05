// Plain stand-in for the Flutter host's method channel to the app's UI (the Flutter host is not
// rebuilt here): U = invokeMethod, which prints each call.
package io.flutter.plugin.common

open class MethodChannel(val name: String) {
    open fun U(method: String, arguments: Any?, result: Any?) {
        println("METHOD CHANNEL $name -- $method $arguments")
    }
}
