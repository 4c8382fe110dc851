package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    // Channels are fetched here because the caller reads them after the EntityManager is closed.
    fun checkToken(token: String): User? = EntityManagerFactory.create().use {
        it.createQuery("from User u left join fetch u.channels where u.token = :token", User::class.java)
            .setParameter("token", token).resultList.firstOrNull()
    }
}
