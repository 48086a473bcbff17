/*
 * Names the scopes a property can belong to, and sets which scope may follow another.
 */
package net.solbeno.zeppa.event.core

enum class Scope {
    Event, User, Envelope, Internal;

    val fullName: String
        get() = when (this) {
            Event -> "an event property"
            Envelope -> "an envelope property"
            User -> "a user property"
            Internal -> "an internal property"
        }

    /**
     * Event may be followed only by Event, and the other scopes by anything except Event; for
     * example, User.isScopeAllowed(Internal) is true.
     */
    fun isScopeAllowed(nextScope: Scope): Boolean {
        return when (this) {
            Event -> nextScope == Event
            Envelope, User, Internal -> nextScope != Event
        }
    }

    fun isSacred(): Boolean {
        return when (this) {
            Envelope, Internal -> true
            else -> false
        }
    }
}
