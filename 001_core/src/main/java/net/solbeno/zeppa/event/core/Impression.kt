/*
 * Tracks how long an item at a list position stayed visible, keeping the longest stretch seen
 * since the last show.
 */
package net.solbeno.zeppa.event.core

import java.util.Locale

class Impression(val ctype: Byte, val itemId: String, val origin: String, val position: Int,
                 var showTimestamp: Long = 0, var hideTimestamp : Long = 0, var maxTimeShown: Long = 0) {

    fun getImpressionTime(): Long {
        var delta = hideTimestamp - showTimestamp
        // A hide time that is not after the show time means the item is still on screen, so the
        // time runs to now; for example, show 1000, hide 0 and now 4000 give 3000.
        if (delta <= 0 && showTimestamp > 0) {
            delta = currentTimeMillis() - showTimestamp
        }

        maxTimeShown = Math.max(maxTimeShown, delta)
        return maxTimeShown
    }

    fun updateHideTimestamp() {
        hideTimestamp = currentTimeMillis()
        maxTimeShown = getImpressionTime()
    }

    fun updateShowTimestamp() {
        hideTimestamp = 0
        maxTimeShown = 0
        showTimestamp = currentTimeMillis()
    }

    fun clearTimestamps() {
        hideTimestamp = 0
        showTimestamp = 0
        maxTimeShown = 0
    }

    private fun currentTimeMillis() = System.currentTimeMillis()

    override fun toString() = String.format(Locale.ENGLISH, "Impression %s pos %d visible for %d", itemId, position,
            maxTimeShown)
}
