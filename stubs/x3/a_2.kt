// Thin adapter for the socket.io client's options (io.socket:socket.io-client, IO.Options) under the
// short names that the app sets: o = auth, b = path, n = reconnectionAttempts, k = transports.
package x3

import io.socket.client.IO

class a_2 : IO.Options() {
    var o: Map<String, String> get() = auth; set(value) { auth = value }
    var b: String get() = path; set(value) { path = value }
    var n: Int get() = reconnectionAttempts; set(value) { reconnectionAttempts = value }
    var k: Array<String> get() = transports; set(value) { transports = value }
}
