/*
 * Turns every GPS fix into a LocationPoint and keeps three pieces of service state in step: the
 * running distance, lastLocation and pendingRecords. After each fix the whole point set is copied
 * into "locData", so the unsent points can be resumed after a restart; deciding on and sending an
 * upload stays with the service.
 */
package callbacks

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import androidx.core.content.edit
import com.valvazo.vendor_driver_app.EndlessService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import storage.Pref
import tracking.LocationPoint
import tracking.TripDataParams

/**
 * Takes each GPS fix of a trip: adds to the trip distance, moves lastLocation, adds the point to
 * pendingRecords, saves them under "locData" and lets the service decide on an upload.
 */
class LocationUpdateCallback(private val service: EndlessService, val kind: Int) : (Location) -> Unit {
    override fun invoke(location: Location) {
        // The first fix has no lastLocation and adds nothing; each later fix adds the
        // straight-line metres from the previous one, so 6 m then 8 m gives 14.
        service.lastLocation?.let { service.distance = service.distance!! + it.distanceTo(location) }
        Pref.setDistance(service, service.distance!!.toFloat())
        service.lastLocation = location

        val battery = (service.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Reads as versionName-versionCode, or null when the package lookup throws.
        val appVersion = runCatching {
            service.packageManager.getPackageInfo(service.packageName, 0).let { it.versionName + "-" + it.versionCode }
        }.getOrNull()
        service.pendingRecords.add(
            LocationPoint(location, location.latitude, location.longitude, Date().time, location.speed,
                service.distance!!, appVersion, battery, true)
        )

        val startTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault()).format(Date())
        val saved = TripDataParams(Pref.getUserId(service), startTime, false, service.pendingRecords, Pref.getDriverId(service))
        Pref.getPrefs(service).edit { putString("locData", saved.toJson()) }

        service.processLocation(false, false)
    }
}
