// Thin adapter for the socket.io client's event thread (io.socket:socket.io-client, EventThread):
// a = exec.
package G3

import io.socket.thread.EventThread

object c {
    fun a(task: Runnable) = EventThread.exec(task)
}
