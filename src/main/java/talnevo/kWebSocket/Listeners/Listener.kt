/*
 * Base for a route handler. The server asks filter whether to take a connection, then calls
 * processConnection, processEvent for each message and processClosed on close. Only bound clients
 * get broadcasts.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message
import java.util.concurrent.CopyOnWriteArrayList

abstract class Listener {
    // Bound clients, the ones that receive broadcasts.
    val clients: MutableList<Client> = CopyOnWriteArrayList()

    abstract fun filter(c: Client): Boolean
    abstract fun processConnection(c: Client)
    abstract fun processEvent(e: Event)
    abstract fun processClosed(e: Event)

    fun bindClient(c: Client) = clients.add(c)
    fun unbindClient(c: Client) = clients.remove(c)
    fun broadcast(m: Message) = clients.forEach { it.send(m) }
}
