package tracking

import com.valvazo.vendor_driver_app.EndlessService
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import logging.log
import org.json.JSONObject
import storage.Pref

/**
 * Fetches the signed-in user's driver id, stores it and puts it in the body, then uploads the body.
 * A failed fetch goes through saveOfflineData like a failed upload.
 */
class DriverIdFetchTask(
    private val service: EndlessService,
    private val startTime: String,
    private val batteryLevel: Int,
    private val body: TripDataParams,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val (code, answer) = Api.request("GET", "${Api.ORIGIN}/api/v1/driver/${body.userId}")
            if (code != 200) return service.saveOfflineData(null, startTime, batteryLevel, body, code)
            body.driverId = JSONObject(answer).getInt("driverId")
            Pref.setDriverId(service, body.driverId)
            log("DRIVER ID FETCHED -- ${body.driverId}")
        } catch (e: Exception) {
            return service.saveOfflineData(e, startTime, batteryLevel, body, null)
        }
        val currentDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        TripDataUploadTask(body, service, currentDate, batteryLevel, false, startTime, null)(scope)
    }
}
