/*
 * Sends one TripDataParams body and, on success, trims the service's pending points and their
 * "locData" copy.
 */
package tracking

import androidx.core.content.edit
import com.valvazo.vendor_driver_app.EndlessService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import storage.Pref

/**
 * Uploads one trip. On 200 the points sent leave pendingRecords and "locData"; an exception or any
 * other status code goes through saveOfflineData.
 */
class TripDataUploadTask(
    private val body: TripDataParams,
    private val service: EndlessService,
    private val currentDate: String,
    private val batteryLevel: Int,
    private val imAwake: Boolean,
    private val startTime: String,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Snapshot taken before the request, so only points actually sent are removed and
            // points added while it runs stay pending.
            val sent = body.locations.toList()
            val code = Api.request("POST", "${Api.ORIGIN}/api/v1/addN", body.toJson()).first
            if (code != 200) return service.saveOfflineData(null, startTime, batteryLevel, body, code)

            service.apiStatus = "\uD83D\uDE00 - Success - \uD83D\uDE00"
            service.pendingRecords.removeAll(sent.toSet())
            val left = TripDataParams(body.userId, startTime, false, service.pendingRecords, body.driverId)
            // With nothing left, "locData" becomes "" rather than an empty trip.
            Pref.getPrefs(service).edit { putString("locData", if (left.locations.isEmpty()) "" else left.toJson()) }
            // A stop upload logs a line such as "... -- STOP TRIP DATA UPLOADED -- 3".
            Pref.addData(service, "$currentDate -- ${if (imAwake) "STOP " else ""}TRIP DATA UPLOADED -- ${sent.size}")
        } catch (e: Exception) {
            // Exceptions reach saveOfflineData with a null status code.
            service.saveOfflineData(e, startTime, batteryLevel, body, null)
        }
    }
}
