package tracking

import android.location.Location
import android.location.LocationListener
import logging.log

/** The GPS listener of a trip: hands each fix to its callback. */
class TrackingLocationListener(private val callback: (Location) -> Unit) : LocationListener {
    override fun onLocationChanged(location: Location) = callback(location)
}

/** Keeps a provider (0 network, 1 GPS) busy until a last known fix exists, and logs its fixes. */
class FallbackLocationListener(val kind: Int) : LocationListener {
    override fun onLocationChanged(location: Location) = log("FALLBACK FIX $kind -- ${location.latitude} - ${location.longitude}")
}
