// Thin adapter for the socket.io client's task that connects a socket (io.socket:socket.io-client).
package x3

class m_2(private val socket: b_2, val kind: Int) : Runnable {
    override fun run() {
        socket.connect()
    }
}
