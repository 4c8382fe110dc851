/*
 * End-to-end tests that start the real server on a free port with a seeded database and talk to it
 * over WebSockets. Each Ws client queues every text frame it receives, plus "closed" on close, and
 * tests read them in order. They check refused paths, login reply codes, room broadcasts and
 * removal from a room on disconnect.
 */
package talnevo

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class ChannelTest {
    class Ws(path: String) : WebSocketClient(URI("ws://localhost:$port$path")) {
        val got = LinkedBlockingQueue<String>()
        override fun onOpen(h: ServerHandshake) {}
        override fun onMessage(m: String) { got.add(m) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) { got.add("closed") }
        override fun onError(e: Exception) {}
        /**
         * Waits up to 5 seconds. The !! turns a timeout into a test failure.
         */
        fun next(): String = got.poll(5, SECONDS)!!
        fun ask(s: String) = send(s).let { JSONObject(next()) }
        /**
         * Reads the next frame as a room broadcast and returns the entry for room r under "room".
         */
        fun room(r: Int) = JSONObject(next()).getJSONObject("room").getJSONObject("$r")
    }

    companion object {
        var port = 0

        @BeforeAll @JvmStatic fun start() {
            // Binds port 0 to get a free port, then releases it. main reads it through
            // Integer.getInteger("port").
            port = ServerSocket(0).use { it.localPort }
            System.setProperty("port", "$port")
            // Works because EntityManagerFactory passes system properties, which override
            // persistence.xml.
            System.setProperty("jakarta.persistence.sql-load-script-source", "stubs/seed.sql")
            // Returns once the server has started, because main awaits the started latch.
            main()
        }

        fun connect(path: String) = Ws(path).apply { assertTrue(connectBlocking(5, SECONDS)) }
        fun login(path: String, token: String) =
            connect(path).apply { assertEquals(0, ask("""{"token":"$token"}""").getInt("code")) }
    }

    @Test fun refusedUrlsAreClosed() {
        // An empty id, an unknown id and another path each get only a close.
        for (path in listOf("/channel/", "/channel/99", "/x"))
            assertEquals("closed", Ws(path).apply { connectBlocking() }.next())
    }

    @Test fun loginCodes() {
        val c = connect("/channel/1")
        assertEquals(1, c.ask("{}").getInt("code"))
        assertEquals(2, c.ask("""{"token":"nope"}""").getInt("code"))
        // carol-token gets code 3 on channel 1, while the same client then logs in with
        // alice-token.
        assertEquals(3, c.ask("""{"token":"carol-token"}""").getInt("code"))
        assertEquals(0, c.ask("""{"token":"alice-token"}""").getInt("code"))
    }

    @Test fun joinAndPostAreBroadcast() {
        val a = login("/channel/1", "alice-token")
        val b = login("/channel/1", "bob-token")
        a.send("""{"rid":1}""")
        for (c in listOf(a, b)) {
            val room = c.room(1)
            assertTrue(1 in room.getJSONArray("members").toList())
            assertTrue(room.getJSONArray("messages").isEmpty)
        }
        a.send("""{"rid":1,"message":"hi","mid":null}""")
        val m = b.room(1).getJSONArray("messages").getJSONObject(0)
        assertEquals("hi", m.getString("content"))
        assertEquals(listOf(1, 1), listOf(m.getInt("uid"), m.getInt("rid")))
        assertTrue(m.getInt("mid") > 0 && m.getLong("ts") > 0)
    }

    @Test fun disconnectLeavesTheRoom() {
        val c = login("/channel/2", "carol-token")
        val b = login("/channel/2", "bob-token")
        c.send("""{"rid":3}""")
        // Discards the broadcast b received when c joined room 3.
        b.next()
        b.send("""{"rid":3}""")
        assertEquals(listOf(3, 2), b.room(3).getJSONArray("members").toList())
        c.closeBlocking()
        // Closing c makes the server send b a room update without c's id.
        assertEquals(listOf(2), b.room(3).getJSONArray("members").toList())
    }
}
