package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    fun checkToken(token: String): User? = EntityManagerFactory.create()
        .createQuery("from User where token = :token", User::class.java)
        .setParameter("token", token).resultList.firstOrNull()
}
