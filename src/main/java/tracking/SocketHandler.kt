/*
 * Holds the socket that streams live points, each sent as a "location" event.
 */
package tracking

import com.valvazo.vendor_driver_app.EndlessService
import io.socket.client.Socket
import io.socket.emitter.Emitter
import logging.log
import org.json.JSONObject

/** The live-location socket. */
object SocketHandler {
    lateinit var mSocket: Socket

    fun sendLocation(point: LocationPoint, vendorId: String, userId: String) {
        // The point's Gson JSON plus vendorId and userId as strings; mSocket must be set first.
        val message = JSONObject(EndlessService.sharedGson.toJson(point)).put("vendorId", vendorId).put("userId", userId)
        mSocket.emit("location", message)
    }

    fun closeConnection() {
        // Closing before connecting does nothing.
        if (::mSocket.isInitialized) mSocket.disconnect()
    }
}

class SocketDisconnectListener : Emitter.Listener {
    override fun call(vararg args: Any?) = log("SOCKET DISCONNECTED -- ${args.joinToString()}")
}
