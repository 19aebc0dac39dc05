package support

import android.location.LocationListener

/** Holds the GPS listener while it is registered. */
class ListenerHolder(val kind: Int) {
    var listener: LocationListener? = null
}
