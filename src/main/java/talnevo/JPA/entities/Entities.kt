/*
 * Maps chat data to JPA tables: channels hold rooms, rooms join users, and each message points to
 * one room and one user.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Channel {
    @Id var id: Int = 0
    // Room's table holds the channel_id column.
    @OneToMany @JoinColumn(name = "channel_id") var rooms: MutableList<Room> = mutableListOf()
}

@Entity
class Room {
    @Id var id: Int = 0
    @ManyToMany var connectedusers: MutableList<User> = mutableListOf()
    @OneToMany(mappedBy = "room") var messages: MutableList<Message> = mutableListOf()
}

// USER is reserved in H2 2.x.
@Entity @Table(name = "users")
class User {
    @Id var id: Int = 0
    var token: String? = null
    /**
     * Inverse side: only Room.connectedusers writes the join table.
     */
    @ManyToMany(mappedBy = "connectedusers") var rooms: MutableList<Room> = mutableListOf()
    @ManyToMany var channels: MutableList<Channel> = mutableListOf()
    @OneToMany(mappedBy = "user") var messages: MutableList<Message> = mutableListOf()
}

/**
 * Message's room and user columns are what get saved; the messages lists in Room and User only
 * read them.
 */
@Entity
class Message(var content: String, @ManyToOne var room: Room, @ManyToOne var user: User) {
    @Id @GeneratedValue var id: Int = 0
    // Epoch ms
    var timestamp: Long = System.currentTimeMillis()
}
