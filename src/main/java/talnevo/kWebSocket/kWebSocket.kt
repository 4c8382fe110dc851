/*
 * Adapts Java-WebSocket callbacks to listeners. On open, each connection is wrapped in a Client,
 * given to the first accepting listener and attached to the socket. Later messages and the close
 * are routed through that attachment to the same listener as Events. A close reason is passed as
 * the Message text.
 */
package talnevo.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import talnevo.kWebSocket.Listeners.Listener
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** One connection: URL is its request path, data its per-connection values. */
class Client(val socket: WebSocket) {
    val URL: String = socket.resourceDescriptor
    val data = mutableMapOf<String, Any>()
    /**
     * Set in onOpen before the client is attached, so any attached client has it.
     */
    lateinit var listener: Listener

    fun send(m: Message) = socket.send(m.text)
}

class Event(val client: Client, val message: Message)

class Message(val text: String) {
    object Builder {
        fun buildTextMessage(text: String) = Message(text)
    }
}

/** Hands each connection to the first listener whose filter accepts it. One decoder thread. */
class Server(port: Int) : WebSocketServer(InetSocketAddress(port), 1) {
    val listeners = mutableListOf<Listener>()
    /**
     * Counted down in onStart, so callers can wait until the server is listening.
     */
    val started = CountDownLatch(1)

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val c = Client(conn)
        // When no filter accepts, the socket is closed and onOpen returns before attaching.
        // onMessage and onClose then find no attachment and ignore it.
        c.listener = listeners.firstOrNull { it.filter(c) } ?: return conn.close()
        conn.setAttachment(c)
        c.listener.processConnection(c)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val c = conn.getAttachment<Client>() ?: return
        c.listener.processEvent(Event(c, Message(message)))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val c = conn.getAttachment<Client>() ?: return
        c.listener.processClosed(Event(c, Message(reason)))
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = started.countDown()
}
