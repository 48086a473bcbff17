/*
 * Holds event data in three concurrent maps (reserved envelope values, general properties and
 * increments) and renders them into several output shapes. The flat JSON and flat map merge
 * properties with the envelope. The Solbeno JSON keeps envelope values at the top level and nests
 * increments plus properties, with booleans turned into bytes. The Amplitude Identify sets the
 * flat values and adds or appends the increments. serialize and deserialize round-trip the three
 * maps separately through one JSON string. addAll, intersect and deserialize are synchronized,
 * while the other methods read the concurrent maps without that lock.
 */
package net.solbeno.zeppa.event.core

import com.amplitude.api.Identify
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

open class MapProperties : Properties {
    /**
     * Generic properties which can be arbitrary
     */
    protected var properties = ConcurrentHashMap<String, Any>()

    /**
     * User increments, these should be arbitrary
     */
    protected var increments = ConcurrentHashMap<String, Any>()

    /**
     * Reserved properties.
     */
    protected var envelope = ConcurrentHashMap<String, Any>()

    /**
     * The copy always has type MapProperties, even for a subclass, and its maps are new ones
     * filled through addAll, so the stored values are the same object references as in this
     * instance.
     */
    @NotEventProperty
    override fun copy(): Properties = MapProperties().also {
        it.addAll(this)
    }

    @NotEventProperty
    override fun toProperties(): JSONObject = toFlatJson()

    @Synchronized
    @NotEventProperty
    override fun addAll(valuesToOverwrite: Properties) {
        // A key present in both instances takes the incoming value, and keys found only in this
        // instance are kept; any other Properties type throws instead of being merged.
        if (valuesToOverwrite is MapProperties) {
            this.envelope.putAll(valuesToOverwrite.envelope)
            this.properties.putAll(valuesToOverwrite.properties)
            this.increments.putAll(valuesToOverwrite.increments)
        } else {
            throw NotImplementedError(
                "Unsupported properties type ${valuesToOverwrite::class.java.name}"
            )
        }
    }

    @NotEventProperty
    override fun translate(mapping: EventMapping): MapProperties {
        // The mapping is applied to a copy, so this instance is left unchanged.
        return (copy() as MapProperties).also {
            it.map(it.envelope, mapping)
            it.map(it.properties, mapping)
            it.map(it.increments, mapping)
        }
    }

    /**
     * Maps keys and values of the given map in place using the mapping.
     */
    protected fun map(target: ConcurrentHashMap<String, Any>, mapping: EventMapping) {
        // Keys are snapshotted into a list because the loop removes and inserts keys. The value
        // mapping runs before the key mapping, so a renamed key carries the mapped value: with key
        // a renamed to b and value 1 mapped to 2, a=1 becomes b=2. A renamed key overwrites any
        // existing entry of that name.
        target.keys().toList().forEach { key ->
            val value = target[key]!!
            mapping.getValueMapping(key, value)?.let {
                target[key] = it
            }
            mapping.getKeyMapping(key)?.let {
                target[it] = target.remove(key)!!
            }
        }
    }

    @NotEventProperty
    override fun toFlatJson(): JSONObject {
        // Properties are written first and envelope values second, so on a shared key the envelope
        // value wins.
        val json = toJsonObject(properties)
        serialize(envelope, json)
        return json
    }

    private fun toJsonObject(source: Map<String, Any>): JSONObject {
        val json = JSONObject()
        serialize(source, json)
        return json
    }

    @NotEventProperty
    override fun toFlatMap(): Map<String, Any> = properties + envelope

    @NotEventProperty
    private fun serialize(source: Map<String, Any>, destination: JSONObject) {
        source.forEach { e ->
            when {
                // Enum values are written as their toString text, and every other value goes
                // through JSONObject.wrap.
                e.value::class.java.isEnum -> destination.put(e.key, e.value.toString())
                else -> destination.put(e.key, JSONObject.wrap(e.value))
            }
        }
    }

    @NotEventProperty
    override fun toSolbenoJson(): JSONObject {
        // Envelope values at top level
        val dataWithAnalyticsIdentifiers = toJsonObject(convertSolbenoValues(envelope))
        // Increments merged with properties, booleans mapped to bytes
        val data = convertSolbenoValues(increments).also {
            // Properties are added after increments, so a property replaces an increment that has
            // the same key.
            it += convertSolbenoValues(properties)
        }
        // A top-level envelope key named properties is replaced by this nested object.
        dataWithAnalyticsIdentifiers.put("properties", toJsonObject(data))
        return dataWithAnalyticsIdentifiers
    }

    @NotEventProperty
    protected fun convertSolbenoValues(properties: ConcurrentHashMap<String, Any>): ConcurrentHashMap<String, Any> {
        return properties.entries
            .map { (key, value) ->
                key to when {
                    value is Boolean -> mapSolbenoBoolean(value)
                    value::class.java.isEnum -> value.toString()
                    // Only the first element is checked. An empty array or list falls through
                    // unchanged, and a boolean array [true, false] becomes the byte array [1, 0].
                    value is Array<*> && value.isNotEmpty() && value[0] is Boolean ->
                        (value as Array<Boolean>).map { mapSolbenoBoolean(it) }.toByteArray()
                    value is BooleanArray -> value.map { mapSolbenoBoolean(it) }.toByteArray()
                    value is List<*> && value.isNotEmpty() && value[0] is Boolean ->
                        (value as List<Boolean>).map { mapSolbenoBoolean(it) }.toByteArray()
                    else -> value
                }
            }
            .toMap()
            .let(::ConcurrentHashMap)
    }

    /**
     * Maps true to 1 and false to 0.
     */
    private fun mapSolbenoBoolean(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    @NotEventProperty
    override fun identifyUser(): Identify {
        // Flat properties and envelope values become set operations first, then each increment is
        // added. Numbers add, and numbers outside the listed types are added as Double. Primitive
        // arrays, object arrays and lists append, and any other value is appended as its text.
        return toIdentify(toProperties()).also {
            increments.forEach { (key, value) ->
                when {
                    value is Int -> it.add(key, value)
                    value is Double -> it.add(key, value)
                    value is Float -> it.add(key, value)
                    value is Long -> it.add(key, value)
                    value is Number -> it.add(key, value.toDouble())
                    value is IntArray -> it.append(key, value)
                    value is LongArray -> it.append(key, value)
                    // Short and byte arrays are widened to Int arrays before appending.
                    value is ShortArray -> it.append(key, value.map { s -> s.toInt() }.toIntArray())
                    value is ByteArray -> it.append(key, value.map { b -> b.toInt() }.toIntArray())
                    value is BooleanArray -> it.append(key, value)
                    value is FloatArray -> it.append(key, value)
                    value is DoubleArray -> it.append(key, value)
                    value is Array<*> -> it.append(key, value as Array<String>)
                    value is List<*> -> it.append(key, JSONArray(value))
                    else -> it.append(key, value.toString())
                }
            }
        }
    }

    @NotEventProperty
    private fun toIdentify(json: JSONObject): Identify {
        return Identify().also {
            // Each key of the flat JSON is dispatched by value type. Values matching no branch,
            // such as nested JSONObjects, are set as their string text, and an empty string unsets
            // the key.
            json.keys().forEach { key: String ->
                when (val value = json[key]) {
                    is Boolean -> it.set(key, value)
                    is Int -> it.set(key, value)
                    is Double -> it.set(key, value)
                    is Float -> it.set(key, value)
                    is Long -> it.set(key, value)
                    is Number -> it.set(key, value.toDouble())
                    is JSONArray -> it.set(key, value)
                    is IntArray -> it.set(key, value)
                    is BooleanArray -> it.set(key, value)
                    is FloatArray -> it.set(key, value)
                    is DoubleArray -> it.set(key, value)
                    is Array<*> -> it.set(key, value as Array<String>)
                    else -> value.toString().let { string ->
                        if (string.isEmpty()) {
                            // Empty values unset the user property
                            it.unset(key)
                        } else {
                            it.set(key, string)
                        }
                    }
                }
            }
        }
    }

    @NotEventProperty
    override fun equals(other: Any?): Boolean {
        // Compares the converted Solbeno form, so values that print the same after conversion, such
        // as true and 1, compare equal.
        return when (other) {
            is MapProperties -> this.toSolbenoJson().toString() == other.toSolbenoJson().toString()
            else -> false
        }
    }

    @NotEventProperty
    override fun toString(): String {
        // Uses the same Solbeno form that equals compares.
        return toSolbenoJson().toString()
    }

    @NotEventProperty
    fun serialize(): String {
        // Unlike the Solbeno form, this keeps the three maps apart and leaves booleans
        // unconverted, so deserialize can refill each map from its own section.
        return JSONObject()
            .put("envelope", toJsonObject(envelope))
            .put("properties", toJsonObject(properties))
            .put("increments", toJsonObject(increments))
            .toString()
    }

    @Synchronized
    @NotEventProperty
    fun deserialize(serialized: String?) {
        // A null string does nothing. The parsed entries are merged into the existing maps rather
        // than replacing them, and getJSONObject throws if any of the three sections is missing.
        serialized?.let {
            val deserialized = JSONObject(it)
            envelope.putAll(deserialized.getJSONObject("envelope").toMap())
            properties.putAll(deserialized.getJSONObject("properties").toMap())
            increments.putAll(deserialized.getJSONObject("increments").toMap())
        }
    }

    @NotEventProperty
    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associate { key ->
        key to when (val value = this[key]) {
            is JSONArray -> toList(value)
            is JSONObject -> value.toMap()
            else -> value
        }
    }

    @NotEventProperty
    open fun toList(array: JSONArray): List<Any> = (0 until array.length()).asSequence().map { index ->
        when (val value = array[index]) {
            is JSONArray -> toList(value)
            is JSONObject -> value.toMap()
            else -> value
        }
    }.toList()

    @NotEventProperty
    override fun removeProperty(property: String) {
        // The key is removed from all three maps, whichever one holds it.
        properties.remove(property)
        envelope.remove(property)
        increments.remove(property)
    }

    /**
     * Intersects with another MapProperties instance,
     * i.e. retained subset of mutual key-values.
     *
     * Like [Set.intersect], but does mutate this instance,
     * and where intersecting elements must have equal values.
     */
    @Synchronized
    @NotEventProperty
    override fun intersect(other: Properties) {
        // Each map is intersected only with its counterpart, so a key that sits in properties here
        // and in the envelope there is dropped.
        if (other is MapProperties) {
            intersect(properties, other.properties)
            intersect(envelope, other.envelope)
            intersect(increments, other.increments)
        } else {
            throw NotImplementedError("Unsupported intersection with property type: ${other::class.java.name}")
        }
    }

    private fun <K, V> intersect(target: MutableMap<K, V>, other: Map<K, V>) {
        // Make shallow copy of left keys to avoid side-effects, i.e. don't mutate left before stable right values
        target.keys
            .toList()
            .forEach {
                // A key is kept only when the other map holds it with an equal value; arrays are
                // compared by content.
                if (!other.containsKey(it) || !Objects.deepEquals(target[it], other[it])) {
                    // For example, properties {a=1, b=2} intersected with {a=1, b=3} keep only
                    // a=1, and a key absent from the other map is removed as well.
                    target.remove(it)
                }
            }
    }
}
