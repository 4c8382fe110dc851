/*
 * Helpers for building JSON replies, parsing a received message as JSON, sending JSON to a client
 * and running work inside a transaction.
 */
package talnevo.Utils

import jakarta.persistence.EntityManager
import org.json.JSONArray
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message
import talnevo.kWebSocket.Message.Builder.buildTextMessage

fun json(block: JSONObject.() -> Unit) = JSONObject().apply(block)

// A reply to the client: {"code":code,"message":message}
fun json(code: Int, message: String) = json {
    put("code", code)
    put("message", message)
}

fun jsonArray(block: JSONArray.() -> Unit) = JSONArray().apply(block)

/**
 * Throws org.json's JSONException when the text is not a JSON object.
 */
fun Message.jsonFromMessage() = JSONObject(text)

fun Client.sendJSON(json: JSONObject) = send(buildTextMessage(json.toString()))

/**
 * Begins the transaction, runs the block with the same manager, then commits. If the block throws,
 * the commit is not reached.
 */
fun withTransaction(em: EntityManager, block: (EntityManager) -> Unit) {
    em.transaction.begin()
    block(em)
    em.transaction.commit()
}
