package net.solbeno.zeppa.event.core

import org.json.JSONObject

/**
 * JsonEventProperties is a [JsonPropertiesSetter] that is also a [LoggableEvent]:
 *  - is copyable - [create] builds a new instance that takes this one as context, so it can be
 *    reused for multiple event dispatches
 *  - is translatable - [translate] returns a mapped copy
 *
 * ... that's it, it's a Properties that is also an Event!
 */
open class JsonEventProperties<out T : LoggableEvent>(protected val create: () -> @UnsafeVariance T) : JsonPropertiesSetter<T>(Scope.Event), LoggableEvent {
    companion object {
        const val EVENT_KEY = "event"
    }

    override fun setClientTimestamp(timestamp: Long) {
        set("client_timestamp", timestamp, Scope.Internal)
    }

    override fun setDedupeKey(key: Short) {
        set("event_dedupe_key", key, Scope.Internal)
    }

    override fun setCount(count: Int) {
        set("count", count)
    }

    @NotEventProperty
    override fun copy() = cast(create()).context(this)

    @NotEventProperty
    private fun cast(t: @UnsafeVariance T): JsonEventProperties<@UnsafeVariance T> = t as JsonEventProperties<T>

    override val eventString: String
        @NotEventProperty
        get() = envelope.get(EVENT_KEY).toString()

    @NotEventProperty
    override fun toProperties(): JSONObject = super.toProperties().apply {
        // The event name lives in the envelope under EVENT_KEY and is not a property, so it is
        // removed from this output.
        remove(EVENT_KEY)
    }

    /**
     * @return copy of this [Properties] translated by [mapping]
     */
    @NotEventProperty
    override fun translate(mapping: EventMapping) = cast(copy()).apply {
        map(envelope, mapping)
        map(properties, mapping)
        map(increments, mapping)
    } as @UnsafeVariance JsonEventProperties<T>

    @NotEventProperty
    fun with(): @UnsafeVariance T = copy()

    @NotEventProperty
    fun with(context: Properties?): @UnsafeVariance T {
        return cast(copy()).context(context)
    }

    @NotEventProperty
    fun with(event: EventRepresentation): @UnsafeVariance T {
        return with(event.toEvent() as Properties)
    }
}
