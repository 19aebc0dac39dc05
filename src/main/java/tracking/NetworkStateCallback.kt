package tracking

import android.net.ConnectivityManager
import android.net.Network
import com.valvazo.vendor_driver_app.EndlessService
import kotlinx.coroutines.runBlocking
import logging.log

/** When the default network comes back, the stored offline records are sent. */
class NetworkStateCallback(private val service: EndlessService, val kind: Int) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        log("NETWORK AVAILABLE")
        runBlocking(block = StopSyncTask(service, null))
    }
}
