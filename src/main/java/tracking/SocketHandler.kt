package tracking

import com.valvazo.vendor_driver_app.EndlessService
import io.socket.emitter.Emitter
import logging.log
import org.json.JSONObject
import x3.b_2

/** The live-location socket. */
object SocketHandler {
    lateinit var mSocket: b_2

    fun sendLocation(point: LocationPoint, vendorId: String, userId: String) {
        val message = JSONObject(EndlessService.sharedGson.toJson(point)).put("vendorId", vendorId).put("userId", userId)
        mSocket.emit("location", message)
    }

    fun closeConnection() {
        if (::mSocket.isInitialized) mSocket.disconnect()
    }
}

class SocketDisconnectListener : Emitter.Listener {
    override fun call(vararg args: Any?) = log("SOCKET DISCONNECTED -- ${args.joinToString()}")
}
