// Thin adapter for the socket.io client's socket (io.socket:socket.io-client, Socket) under the short
// names that the app calls: a = a socket for the tracking server's origin, b = connected, f = on.
package x3

import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URI
import tracking.Api

class b_2(io: Manager, options: a_2) : Socket(io, "/", options) {
    val b: Boolean get() = connected()

    fun f(event: String, listener: Emitter.Listener): Emitter = on(event, listener)

    companion object {
        fun a(options: a_2) = b_2(Manager(URI(Api.url(Api.ORIGIN)), options), options)
    }
}
