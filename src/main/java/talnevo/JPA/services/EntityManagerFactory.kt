/*
 * Holds one factory for the "chat" persistence unit, built on first use, and returns a new
 * EntityManager on each call for the caller to close.
 */
package talnevo.JPA.services

import jakarta.persistence.EntityManager
import jakarta.persistence.Persistence

object EntityManagerFactory {
    // System properties override persistence.xml.
    private val factory = Persistence.createEntityManagerFactory("chat", System.getProperties())

    fun create(): EntityManager = factory.createEntityManager()
}
