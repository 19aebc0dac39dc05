/*
 * One receiver class serves two broadcasts, chosen by kind: a GPS switch updates the service
 * status and the data log, and a stop request flushes and then stops the service.
 */
package tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.valvazo.vendor_driver_app.EndlessService
import java.text.SimpleDateFormat
import java.util.Date
import storage.Pref

/** kind 0: the GPS provider was switched off or on (PROVIDERS_CHANGED). kind 1: STOP_SERVICE. */
class ServiceReceiver(private val service: EndlessService, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (kind == 0) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // ServiceTest checks these two strings.
            service.status = if (gpsOn) "LOGGED-IN" else "LOCATION OFF"
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            Pref.addData(context, "$date -- GPS ${if (gpsOn) "ON" else "OFF"}")
        } else {
            // Runs before stopSelf, so the last points are handled while the service is still
            // running.
            service.processLocation(true, false)
            service.stopSelf()
        }
    }
}
