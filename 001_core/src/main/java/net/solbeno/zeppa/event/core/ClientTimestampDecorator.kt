/*
 * Stamps events with a server-based client timestamp and holds them until a time reference exists.
 * log records the current elapsed time in a FIFO queue, then hands the event to a gate that stays
 * closed until synchronizeTime or synchronizeToFallbackTime stores a server/elapsed pair and opens
 * it. The open gate replays queued events through the inner decorator, which pairs each event with
 * the oldest recorded time. For that reason the time queue and the gate's queue must stay in step,
 * including when both drop their oldest entries at the size limit.
 */
package net.solbeno.zeppa.event.core

import java.util.concurrent.ConcurrentLinkedQueue

class ClientTimestampDecorator(val logger: EventLogger,
                               private val timer: Timer,
                               queueSizeLimit: Int = 1024,
                               private val eventOnOverflow: LoggableEvent? = null,
                               private val onSynchronize: (Long) -> Unit = {},
                               private val onSynchronizeToFallback: (Long) -> Unit = {}) : EventLogger {
    private val timestampDecorator = ClientTimestampQueueDecorator()
    private val gate: EventGate =
        if (eventOnOverflow == null) {
            EventGate(queueSizeLimit, timestampDecorator)
        } else {
            LoggingEventGate(eventOnOverflow, timestampDecorator, queueSizeLimit)
        }

    override fun log(event: LoggableEvent) {
        val eventTime = timer.elapsedMillisecondsFromReferencePoint()
        // Buffered before gate.log so the time is already queued when an open gate calls the inner
        // log straight away.
        timestampDecorator.bufferNextEventTime(eventTime)
        gate.log(event)
    }

    override fun identifyUser(properties: Properties) {
        // Not enqueued: the timestamp decorator doesn't use properties.
        logger.identifyUser(properties)
    }

    fun synchronizeTime(serverTimeNow: Long) {
        timestampDecorator.synchronize(serverTimeNow, timer.elapsedMillisecondsFromReferencePoint())
        onSynchronize(serverTimeNow)

        // Opening must follow synchronize: the flush calls the inner log, which dereferences both
        // sync values with !! and would throw if they were still null.
        gate.open()
    }

    fun synchronizeToFallbackTime() {
        val fallback = timer.fallbackEpochMillisecondsNow()
        timestampDecorator.synchronize(
            serverTimeNow = fallback, // not accurate
            elapsedMillisecondsNow = timer.elapsedMillisecondsFromReferencePoint()
        )
        onSynchronizeToFallback(fallback)

        gate.open()
    }

    private inner class ClientTimestampQueueDecorator : EventLogger {
        private val durations = ConcurrentLinkedQueue<Long>()
        private var elapsedTimeAtSync: Long? = null
        private var serverTimeAtSync: Long? = null

        @Synchronized
        fun bufferNextEventTime(eventTime: Long) {
            durations.add(eventTime)
            val numEventsProducedWhenBufferDropsEvents = if (eventOnOverflow != null) 1 else 0
            // Drops the oldest time, as the gate drops its oldest event, but keeps one extra slot
            // when eventOnOverflow is set.
            if (durations.size > gate.queueSizeLimit + numEventsProducedWhenBufferDropsEvents) {
                durations.poll()
            }
        }

        @Synchronized
        fun synchronize(serverTimeNow: Long, elapsedMillisecondsNow: Long) {
            serverTimeAtSync = serverTimeNow
            elapsedTimeAtSync = elapsedMillisecondsNow
        }

        override fun log(event: LoggableEvent) {
            val elapsedTimeAtLog = durations.poll()
            // Shifts the elapsed time by the sync offset: synced at server 1,000,000 and elapsed
            // 5,000, an event recorded at elapsed 3,000 gets 998,000.
            val serverTimeNow = (serverTimeAtSync!! - elapsedTimeAtSync!!) + elapsedTimeAtLog
            // The timestamp is set on the result of copy(), not on the event passed in.
            logger.log(event.copy().apply { setClientTimestamp(serverTimeNow) })
        }

        override fun identifyUser(properties: Properties) {
            throw NotImplementedError("This operation is currently not in use")
        }
    }
}
