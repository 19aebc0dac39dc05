package channels

import io.flutter.plugin.common.MethodChannel

/** The method channel to the app's UI, set by MainActivity. */
object ChannelHolder {
    var methodChannel: MethodChannel? = null
}
