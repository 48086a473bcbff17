/*
 * Holds events and user properties in arrival order while closed, and replays them to a downstream
 * logger when opened; while open, calls pass straight through. A shared type list records how the
 * two kinds are interleaved, so both value queues can be drained in their original order. The
 * total queue length is capped by dropping the oldest entry. Dropped events are only counted and
 * reported through onOverflow. Dropped user properties are merged and sent before the replay.
 */
package net.solbeno.zeppa.event.core

import java.util.LinkedList

open class EventGate(val queueSizeLimit: Int = 1024,
                     private val onOverflow: (Int, EventLogger) -> Unit = { _, _ -> }) : EventLogger {

    private val events = LinkedList<LoggableEvent>()
    private val userProperties = LinkedList<Properties>()
    private val types = LinkedList<Type>()

    private var overflow = 0
    private var overflowedUserProperties: Properties? = null

    private var open = false
    // Set by the secondary constructor or by open(logger); the primary constructor leaves it
    // unset.
    protected lateinit var logger: EventLogger

    constructor(queueSizeLimit: Int,
                logger: EventLogger,
                onOverflow: (Int, EventLogger) -> Unit = { _, _ -> }) : this(queueSizeLimit, onOverflow) {
        this.logger = logger
    }

    @Synchronized
    fun open(logger: EventLogger) {
        this.logger = logger
        open()
    }

    @Synchronized
    fun open() {
        flush()
        open = true
    }

    @Synchronized
    fun close() {
        open = false
    }

    // Reads open without the lock; enqueue checks again under the lock, so nothing is queued after
    // a concurrent open() has flushed.
    override fun log(event: LoggableEvent) {
        if (open) {
            logger.log(event)
        } else {
            enqueue(event)
        }
    }

    @Synchronized
    private fun enqueue(event: LoggableEvent) {
        if (open) {
            logger.log(event)
        } else {
            events.add(event.copy())
            types.add(Type.EVENT)
            reduceToSizeLimit()
        }
    }

    private fun reduceToSizeLimit() {
        // Each enqueue adds one entry, so removing one brings the size back to the limit. With
        // limit 2, logging event A, then properties P, then event B drops A and sets overflow to
        // 1.
        if (types.size > queueSizeLimit) {
            when(types.pollFirst()!!) {
                Type.EVENT -> {
                    events.pollFirst()
                    overflow++
                }
                Type.USER_PROPERTY -> {
                    if (overflowedUserProperties == null) {
                        overflowedUserProperties = userProperties.pollFirst()
                    } else {
                        overflowedUserProperties!!.addAll(userProperties.pollFirst()!!)
                    }
                }
            }
        }
    }

    private fun flush() {
        // The overflow count is reported first, then the merged properties, then the queue in
        // order.
        if (overflow > 0) {
            onOverflow(overflow, logger)
            overflow = 0
        }

        overflowedUserProperties?.let {
            this.logger.identifyUser(it)
            overflowedUserProperties = null
        }

        types.forEach {
            when(it) {
                Type.EVENT -> logger.log(events.pollFirst()!!)
                Type.USER_PROPERTY -> logger.identifyUser(userProperties.pollFirst()!!)
            }
        }

        types.clear()
    }

    override fun identifyUser(properties: Properties) {
        if (open) {
            this.logger.identifyUser(properties)
        } else {
            enqueue(properties)
        }
    }

    @Synchronized
    private fun enqueue(userProperties: Properties) {
        if (open) {
            this.logger.identifyUser(userProperties)
        } else {
            this.userProperties.add(userProperties.copy())
            this.types.add(Type.USER_PROPERTY)
            reduceToSizeLimit()
        }
    }

    enum class Type {
        EVENT, USER_PROPERTY;
    }
}
