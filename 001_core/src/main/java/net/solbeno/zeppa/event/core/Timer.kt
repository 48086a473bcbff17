package net.solbeno.zeppa.event.core

/**
 * The clocks that [ClientTimestampDecorator] reads.
 */
interface Timer {
    fun elapsedMillisecondsFromReferencePoint(): Long

    fun fallbackEpochMillisecondsNow(): Long
}
