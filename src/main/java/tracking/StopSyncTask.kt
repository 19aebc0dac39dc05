/*
 * Replays offline records one after another and keeps only those that failed, writing them back to
 * preferences and to the service's offlineRecords.
 */
package tracking

import com.valvazo.vendor_driver_app.EndlessService
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import logging.log
import storage.Pref

/**
 * Sends the stored offline records, each to its URL. The records sent leave the store; with none
 * left the store is "".
 */
class StopSyncTask(private val service: EndlessService, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stored = Pref.getOfflineData(service)
        if (stored.isEmpty()) return

        val records: ArrayList<RequestData> = service.gson.fromJson(stored, RequestDataListType().type)
        // A record stays when its POST answers anything but 200 or throws; three records with two
        // accepted leave one and log "2 of 3".
        val left = records.filterTo(ArrayList()) {
            try {
                Api.request("POST", it.url, it.body).first != 200
            } catch (e: Exception) {
                log("OFFLINE DATA SYNC ERROR -- ${e.message}")
                true
            }
        }
        EndlessService.offlineRecords = left
        // An empty store is written as "", which the check at the top treats as nothing to send.
        Pref.setOfflineData(service, if (left.isEmpty()) "" else service.gson.toJson(left))
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        Pref.addData(service, "$date -- OFFLINE DATA SYNCED -- ${records.size - left.size} of ${records.size}")
    }
}
