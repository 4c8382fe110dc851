package talnevo

import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main() {
    val server = Server(Integer.getInteger("port", 8080))
    // ChannelListener keeps only the channel id, so the EntityManager can be closed here.
    for (chan in EntityManagerFactory.create().use { it.createQuery("from Channel", Channel::class.java).resultList })
        server.listeners.add(ChannelListener(chan))
    server.start()
    server.started.await()
    println("Listening on ws://localhost:${server.port}/channel/<id>")
}
