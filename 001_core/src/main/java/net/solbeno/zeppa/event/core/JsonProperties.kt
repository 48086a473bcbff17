/*
 * Keeps event data in three JSON sections, an envelope, plain properties and increments, and turns
 * them into the output shapes other code reads. Merging, translating and intersecting work section
 * by section, so a key never moves between sections. Flat JSON joins properties and envelope and
 * leaves increments out, while the Solbeno form keeps the envelope at the top level and nests
 * increments overlaid by properties under "properties". identifyUser sets the flat values on an
 * Amplitude Identify, then adds or appends each increment.
 */
package net.solbeno.zeppa.event.core

import com.amplitude.api.Identify
import org.json.JSONArray
import org.json.JSONObject

/**
 * JsonProperties is a [Properties] abstraction that relies on [JSONObject] internally.
 *
 * For an introduction to the concept of [Properties] see [Properties].
 *
 * A Properties can contain any number of properties, which are all collected into an [envelope], a
 * [properties] section and an [increments] section. The increments are added to the user's
 * values when the user is identified.
 *
 * It has some basic capabilities:
 *  - copyable: copy(), translate(mapping) return a copy
 *  - mergeable: addAll(properties)
 *  - intersectable: intersect(properties)
 *  - serializable: serialize(), deserialize(string)
 *  - equatable: properties->{...} == properties->{...}
 */
open class JsonProperties : Properties {
    /**
     * Envelope keys win over same-named plain properties in toFlatJson, and stay at the top level
     * in toSolbenoJson.
     */
    protected var envelope = JSONObject()
    protected var properties = JSONObject()
    /**
     * Increments appear only in identifyUser, serialize and toSolbenoJson, where a plain property
     * with the same key replaces them.
     */
    protected var increments = JSONObject()

    @NotEventProperty
    override fun copy(): Properties {
        // The result is always a plain JsonProperties whatever the runtime class of this, and
        // nested arrays or objects are shared with the original because overwriteInto puts the
        // same value objects.
        val copy = JsonProperties()
        copy.addAll(this)
        return copy
    }

    /**
     * @return [JSONObject] representation of this [Properties]
     */
    @NotEventProperty
    override fun toProperties(): JSONObject = toFlatJson()

    /**
     * add all properties from [valuesToOverwrite] into this property set, overwriting duplicate keys
     */
    @Synchronized
    @NotEventProperty
    override fun addAll(valuesToOverwrite: Properties) {
        // Only JsonProperties sources can be merged; other Properties types throw
        // NotImplementedError, and the lock is held on this object only.
        if(valuesToOverwrite !is JsonProperties) throw NotImplementedError("Unsupported properties type ${valuesToOverwrite::class.java.name}")
        overwriteInto(valuesToOverwrite.envelope, envelope)
        overwriteInto(valuesToOverwrite.properties, properties)
        overwriteInto(valuesToOverwrite.increments, increments)
    }

    /**
     * Keys found only in target are kept; keys in both take the source value.
     */
    protected fun overwriteInto(source: JSONObject, target: JSONObject) {
        val iterator = source.keys()
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            target.put(key, source.get(key))
        }
    }

    @NotEventProperty
    override fun translate(mapping: EventMapping) = (copy() as JsonProperties).apply {
        map(envelope, mapping)
        map(properties, mapping)
        map(increments, mapping)
    }

    /**
     * Keys are copied into a list first because the loop puts and removes keys on the same object.
     * The value is mapped before the key is renamed, so with value 1 mapped to "one" and key "a"
     * renamed to "b", {"a":1} becomes {"b":"one"}.
     */
    protected fun map(target: JSONObject, mapping: EventMapping) = target.keys().asSequence().toList().forEach {
        val value = target.get(it)
        mapping.getValueMapping(it, value)?.let { mapped -> target.put(it, mapped) }
        mapping.getKeyMapping(it)?.let { newKey -> target.put(newKey, target.remove(it)) }
    }

    @NotEventProperty
    override fun toFlatJson(): JSONObject = JSONObject().apply {
        // Order sets precedence: properties {"x":1} and envelope {"x":2} give {"x":2}.
        overwriteInto(properties, this)
        overwriteInto(envelope, this)
    }

    @NotEventProperty
    override fun toFlatMap(): Map<String, Any> = toFlatJson().toMap()

    @NotEventProperty
    override fun toSolbenoJson(): JSONObject {
        // An envelope key named "properties" is replaced by the nested section built here.
        val result = convertSolbenoValues(envelope)
        val solbenoProperties = convertSolbenoValues(increments)
        val nonIncremental = convertSolbenoValues(properties)
        overwriteInto(nonIncremental, solbenoProperties)
        result.put("properties", solbenoProperties)
        return result
    }

    /**
     * Boolean values, also inside arrays, are written as {1, 0}; enums as their string
     */
    @NotEventProperty
    protected fun convertSolbenoValues(properties: JSONObject) = JSONObject().apply {
        val iterator = properties.keys()
        while (iterator.hasNext()) {
            val property = iterator.next()
            val value = properties.get(property)
            when {
                // Booleans become bytes, so true is written as 1 and false as 0.
                value is Boolean -> put(property, mapSolbenoBoolean(value))
                value.javaClass.isEnum -> put(property, value.toString())
                value is JSONArray -> when {
                    // Only the first element is checked, so an array that starts with a Boolean
                    // must hold only Booleans or the cast fails; empty arrays pass through
                    // unchanged.
                    value.length() > 0 && value.get(0) is Boolean -> put(property, JSONArray(value.toBooleanArray().map(::mapSolbenoBoolean)))
                    else -> put(property, value)
                }
                else -> put(property, value)
            }
        }
    }

    private fun JSONArray.toBooleanArray() = BooleanArray(length()) { get(it) as Boolean }
    private fun mapSolbenoBoolean(value: Boolean) = if (value) 0x01.toByte() else 0x00.toByte()

    /**
     * Flat values are set first, so an increment with the same key is applied on top of the value
     * just set.
     */
    @NotEventProperty
    override fun identifyUser(): Identify = toIdentify(toProperties()).apply {
        // numeric increments are added to the user's values, everything else is appended
        val iterator = increments.keys()
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            // The Number branch comes after the exact boxed types, so a Short 3 is added as 3.0.
            when (val value = increments.get(key)) {
                is Int -> add(key, value)
                is Double -> add(key, value)
                is Float -> add(key, value)
                is Long -> add(key, value)
                is IntArray -> append(key, value)
                is BooleanArray -> append(key, value)
                is FloatArray -> append(key, value)
                is DoubleArray -> append(key, value)
                is Array<*> -> append(key, value as Array<String>)
                is JSONArray -> append(key, value)
                is Number -> add(key, value.toDouble())
                else -> append(key, value.toString())
            }
        }
    }

    @NotEventProperty
    private fun toIdentify(source: JSONObject) = Identify().also { identification ->
        val iterator = source.keys()
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            // A value matching no branch, such as a nested JSONObject, is set as its string form.
            when (val value = source.get(key)) {
                is Boolean -> identification.set(key, value)
                is Int -> identification.set(key, value)
                is Double -> identification.set(key, value)
                is Float -> identification.set(key, value)
                is Long -> identification.set(key, value)
                is IntArray -> identification.set(key, value)
                is BooleanArray -> identification.set(key, value)
                is FloatArray -> identification.set(key, value)
                is DoubleArray -> identification.set(key, value)
                is Array<*> -> identification.set(key, value as Array<String>)
                is JSONArray -> identification.set(key, value)
                is Number -> identification.set(key, value.toDouble())
                // empty strings unset the user property
                else -> value.toString().also {
                    if(it.isEmpty()) identification.unset(key) else identification.set(key, it)
                }
            }
        }
    }

    @NotEventProperty
    override fun equals(other: Any?): Boolean {
        // Equality compares Solbeno strings, so a boolean true and a byte 1 under the same key
        // compare equal, as does a value held as an increment against the same value held as a
        // plain property.
        return if(other is JsonProperties) toSolbenoJson().toString() == other.toSolbenoJson().toString() else false
    }

    @NotEventProperty
    override fun toString(): String = toSolbenoJson().toString()

    @NotEventProperty
    fun serialize(): String = JSONObject().put("envelope", envelope).put("properties", properties).put("increments", increments).toString()

    @NotEventProperty
    fun deserialize(serialized: String?) {
        if (serialized != null) {
            JSONObject(serialized).also {
                envelope = it.getJSONObject("envelope")
                properties = it.getJSONObject("properties")
                increments = it.getJSONObject("increments")
            }
        }
    }

    @NotEventProperty
    override fun removeProperty(property: String) {
        properties.remove(property)
        envelope.remove(property)
        increments.remove(property)
    }

    /**
     * Keeps in each section only the keys that other holds with an equal value, so {"a":1,"b":2}
     * intersected with {"a":1,"b":3} leaves {"a":1}.
     */
    @Synchronized
    @NotEventProperty
    override fun intersect(other: Properties) {
        if(other !is JsonProperties) throw NotImplementedError("Unsupported intersection with property type: ${other::class.java.name}")
        intersect(properties, other.properties)
        intersect(envelope, other.envelope)
        intersect(increments, other.increments)
    }

    /**
     * Keys to drop are collected into a list before any removal; a key missing from other is
     * always dropped.
     */
    private fun intersect(source: JSONObject, other: JSONObject) = source.keys().asSequence().filter {
        if (other.has(it)) {
            if (source.get(it) is JSONArray) {
                if (isEqualTo(source.getJSONArray(it), other.getJSONArray(it))) return@filter false
            } else if (other.get(it) == source.get(it)) return@filter false
        }
        true
    }.toList().forEach { source.remove(it) }

    /**
     * Elements are compared pairwise with their own equals, so nested arrays or objects match only
     * if that equals says so.
     */
    internal fun isEqualTo(array: JSONArray, rhs: JSONArray?): Boolean {
        if(rhs == null || array.length() != rhs.length()) {
            return false
        }
        return (0 until array.length()).none {
            rhs.get(it) != array.get(it)
        }
    }
}
