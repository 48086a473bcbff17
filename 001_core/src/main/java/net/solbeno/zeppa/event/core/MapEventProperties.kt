/*
 * Event backed by maps inherited from MapPropertiesSetter, with a factory that builds fresh
 * instances. Copying, translating and the with variants all start from create(), then apply
 * context or remap the new instance's maps.
 */
package net.solbeno.zeppa.event.core

import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
open class MapEventProperties<T : LoggableEvent>(protected val create: () -> T) :
    MapPropertiesSetter<T>(Scope.Event),
    LoggableEvent {

  @NotEventProperty
  override fun copy(): T = cast(this.create()).context(this)

  @NotEventProperty
  private fun cast(t: T): MapEventProperties<T> = t as MapEventProperties<T>

  override val eventString: String
    @NotEventProperty
    get() {
      return envelope[EVENT_KEY].toString()
    }

  @NotEventProperty
  override fun toProperties(): JSONObject {
    return super.toProperties().also {
      // The event name is kept in the envelope and dropped from the exported JSON.
      it.remove(EVENT_KEY)
    }
  }

  @NotEventProperty
  override fun translate(mapping: EventMapping): MapEventProperties<T> {
    return cast(copy()).also {
      it.map(it.envelope, mapping)
      it.map(it.properties, mapping)
      it.map(it.increments, mapping)
    }
  }

  @NotEventProperty fun with(): T = copy()

  @NotEventProperty fun with(context: Properties?): T = cast(copy()).context(context)

  @NotEventProperty fun with(event: EventRepresentation): T = with(event.toEvent())

  /**
   * The timestamp and dedupe key are stored in Internal scope, while count below uses the setter's
   * default scope.
   */
  override fun setClientTimestamp(timestamp: Long) {
    set("client_timestamp", timestamp, Scope.Internal)
  }
  
  override fun setDedupeKey(key: Short) {
    set("event_dedupe_key", key, Scope.Internal)
  }
  
  override fun setCount(count: Int) {
    set("count", count)
  }

  companion object {
    const val EVENT_KEY = "event"
  }
}
