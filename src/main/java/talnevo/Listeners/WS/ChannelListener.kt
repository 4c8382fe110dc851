/*
 * Runs one chat channel over WebSockets. It accepts only clients whose URL names this channel's id
 * and makes each one log in with a token before it can join rooms or post messages. Per-client
 * state lives in `Client.data` under the keys `isLogged`, `userId` and `rid`. The usual order is:
 * `processConnection` marks the client as not logged in, a token message in `processEvent` binds
 * it, and `processClosed` detaches and unbinds it. Each handler opens its own EntityManager,
 * writes changes through JPA, and broadcasts a JSON snapshot that maps every room id of the
 * channel to its update or to null.
 */
package talnevo.Listeners.WS

import org.json.JSONArray
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonArray
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * `idChan` is copied from the channel once, at construction. Every later lookup reloads the
 * channel by this id through a fresh EntityManager.
 */
class ChannelListener(chan: Channel) : Listener() {
    val idChan: Int = chan.id
    /**
     * Holds clients that connected but have not logged in yet. They are added in
     * `processConnection` and removed on a successful login or when the connection closes.
     */
    val notLoggedClients = mutableListOf<Client>()

    override fun filter(c: Client): Boolean {
        // `find` matches anywhere in the URL, so "/ws/channel/12?x=1" yields "12". Because
        // `[0-9]*` can match nothing, "/channel/" yields an empty string, and a URL with no such
        // segment makes the filter return false.
        val id = Regex ("/channel/([0-9]*)").find(c.URL)?.groupValues?.get(1)?:return false
        // An empty digit string, or one too large for an Int, throws in `toInt`, and the exception
        // is turned into a rejection here.
        return try {
            id.toInt() == idChan
        } catch (e: Exception) {
            false
        }
    }

    override fun processClosed(e: Event) {
        notLoggedClients.remove(e.client)
        val em = EntityManagerFactory.create()
        // userId is only set after a successful login in processEvent; without it there is nothing to detach.
        val user: User = em.find(User::class.java, e.client.data["userId"] as? Int ?: return em.close())
        val chan = em.find(Channel::class.java, idChan)
        var toRemove: Room? = null

        // The user is removed from every room of the channel. If it sat in several rooms,
        // `toRemove` ends up as the last one in iteration order.
        withTransaction(em) {
            for (room in chan.rooms) {
                if (room.connectedusers.remove(user)) toRemove = room
                user.rooms.remove(room)
            }
        }

        unbindClient(e.client)

        // Every update has the same shape: empty user add, remove and update lists, plus a room
        // map keyed by room id as a string.
        val s:String = json {
            put("users", json {
                put("add", JSONArray())
                put("rem", JSONArray())
                put("upd", JSONArray())
            })
            put("room", json {
                // The room the user left carries its remaining member ids; every other room maps to null.
                for (room in chan.rooms) {
                    val element = toRemove
                    if (element != null && room.id == element.id) {
                        put(room.id.toString(), json {
                            put("members", jsonArray {
                                for (connectedUser in room.connectedusers)
                                    put(connectedUser.id)
                            })

                            put("messages", JSONArray())
                        })
                    } else
                        put(room.id.toString(), JSONObject.NULL)
                }
            })
        }.toString()

        broadcast(buildTextMessage(s))
        em.close()
    }

    /**
     * A fresh connection starts with `isLogged` false. That value is what sends its first message
     * down the login path in `processEvent`.
     */
    override fun processConnection(c: Client) {
        c.data["isLogged"] = false
        notLoggedClients.add(c)
    }

    override fun processEvent(e: Event) {
        val json = e.message.jsonFromMessage()
        val em = EntityManagerFactory.create()
        // Null and false both count as not logged in, so a client that never went through
        // `processConnection` still has to log in.
        if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
            // Not authenticated yet: the message has to carry a login token
            if (!json.has("token")) {
                e.client.sendJSON ( talnevo.Utils.json(1, "You must log in before using the service, login token not found") )
                return em.close()
            }

            val token = json.getString("token")
            val user = AuthenticationService.checkToken(token)
            if (user != null) {
                // A valid token is not enough on its own: the user must also belong to this
                // channel. The first matching channel binds the client and records its user id for
                // later branches.
                for (channel in user.channels)
                    if (channel.id == idChan) {
                        bindClient(e.client)
                        notLoggedClients.remove(e.client)
                        e.client.data["isLogged"] = true
                        e.client.data["userId"] = user.id
                        e.client.sendJSON(talnevo.Utils.json(0, "Authentication success"))
                        return em.close()
                    }

                // When `isLogged` is null rather than false, no refusal is sent. The flow then
                // falls through to the final `em.close()`.
                if (e.client.data["isLogged"] == false)
                    e.client.sendJSON(talnevo.Utils.json(3, "You are not allowed in this channel"))
            } else {
                e.client.sendJSON(talnevo.Utils.json(2, "Unknown token"))
                return em.close()
            }
        } else if (json.has("rid") && !json.has("message")) {
            // The client joins a room of this channel
            val room = em.find(Channel::class.java, idChan).rooms.firstOrNull { it.id == json.getInt("rid") } ?: return em.close()
            // The cast relies on the login branch having stored `userId`, since only logged-in
            // clients reach this point.
            val user = em.find(User::class.java, e.client.data["userId"] as Int)

            // Both sides of the user–room link are changed in memory first, then persisted
            // together in one transaction.
            room.connectedusers.add(user)
            user.rooms.add(room)

            em.transaction.begin()
            em.persist(user)
            em.persist(room)
            em.transaction.commit()

            e.client.data["rid"] = json.getInt("rid")

            val s:String = talnevo.Utils.json {
                put("users", talnevo.Utils.json {
                    put("add", JSONArray())
                    put("rem", JSONArray())
                    put("upd", JSONArray())
                })
                put("room", talnevo.Utils.json {
                    for (room in em.find(Channel::class.java, idChan).rooms) {
                        if (room.id == json.getInt("rid")) {
                            put(room.id.toString(), talnevo.Utils.json {
                                put("members", jsonArray {
                                    for (member in room.connectedusers) {
                                        put(member.id)
                                    }
                                })
                                put("messages", JSONArray())
                            })
                        } else
                            put(room.id.toString(), JSONObject.NULL)
                    }
                })
            }.toString()

            broadcast(buildTextMessage(s))
        } else if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid") ) {
            // A new message posted to a room of this channel (no message id assigned yet)
            val room: Room = em.find(Channel::class.java, idChan).rooms.firstOrNull { it.id == json.getInt("rid") } ?: return em.close()
            e.client.data["rid"] = json.getInt("rid")

            val user: User = em.find(User::class.java, e.client.data["userId"] as Int)
            // `message.id` is read for the broadcast only after the transaction below has
            // committed, so the payload carries the id that persisting produced.
            val message = Message(json.getString("message"), room, user)
            room.messages.add(message)
            user.messages.add(message)

            withTransaction(em) {
                it.persist(message)
                it.persist(user)
                it.persist(room)
            }

            val s:String = talnevo.Utils.json {
                put("users", talnevo.Utils.json {
                    put("add", JSONArray())
                    put("rem", JSONArray())
                    put("upd", JSONArray())
                })
                put("room", talnevo.Utils.json {
                    for (room in em.find(Channel::class.java, idChan).rooms) {
                        if (room.id == json.getInt("rid")) {
                            put(room.id.toString(), talnevo.Utils.json {
                                put("members", jsonArray {
                                    for (member in room.connectedusers) {
                                        put(member.id)
                                    }
                                })
                                // The `messages` array holds only the message just posted, not the
                                // room's history.
                                put("messages", jsonArray {
                                    put(talnevo.Utils.json {
                                        put("mid", message.id)
                                        put("uid", message.user.id)
                                        put("rid", message.room.id)
                                        put("ts", message.timestamp)
                                        put("content", message.content)
                                    })
                                })
                            })
                        } else
                            put(room.id.toString(), JSONObject.NULL)
                    }
                })
            }.toString()

            broadcast(buildTextMessage(s))
        }
        // Closes the EntityManager for every branch that does not return early, including messages
        // that matched no branch.
        em.close()
    }
}
