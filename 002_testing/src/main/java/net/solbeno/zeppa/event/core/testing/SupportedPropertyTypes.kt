/*
 * Builds a property set for unit tests that exercises the value shapes the inherited
 * MapPropertiesSetter accepts: nullable scalars, enums, strings, boxed and primitive arrays, maps,
 * envelope-scoped values, increments and appends. The builder methods pass a fixed key and a
 * converted value to the inherited set, increment or append and return a SupportedPropertyTypes,
 * so calls chain. Several methods share one key, so a later call on the same instance targets the
 * entry an earlier call wrote; for example, longValue and nullableLong both use "long". Scope
 * comes from the constructor unless a method passes one itself.
 */
package net.solbeno.zeppa.event.core.testing

import net.solbeno.zeppa.event.core.MapPropertiesSetter
import net.solbeno.zeppa.event.core.Scope

/**
 * A set of properties used in unit tests to cover various types.
 */
class SupportedPropertyTypes(
    scope: Scope = Scope.Event
) : MapPropertiesSetter<SupportedPropertyTypes>(
    defaultScope = scope
) {

    companion object {
        @JvmStatic
        fun of(): SupportedPropertyTypes = SupportedPropertyTypes()
    }

    fun stringValue(value: String?): SupportedPropertyTypes {
        return set("string", value)
    }

    fun booleanValue(value: Boolean?): SupportedPropertyTypes {
        return set("boolean", value)
    }

    fun byteValue(value: Byte?): SupportedPropertyTypes {
        return set("byte", value)
    }

    fun shortValue(value: Short?): SupportedPropertyTypes {
        return set("short", value)
    }

    fun intValue(value: Int?): SupportedPropertyTypes {
        return set("int", value)
    }

    /**
     * Writes the same "long" key as longValue. The two differ only in whether the Kotlin signature
     * accepts null.
     */
    fun nullableLong(value: Long?): SupportedPropertyTypes {
        return set("long", value)
    }

    fun longValue(value: Long): SupportedPropertyTypes {
        return set("long", value)
    }

    fun doubleValue(value: Double?): SupportedPropertyTypes {
        return set("double", value)
    }

    fun floatValue(value: Float?): SupportedPropertyTypes {
        return set("float", value)
    }

    fun thriftEnum(value: ThriftEnum): SupportedPropertyTypes {
        return set("thrift_enum", value)
    }

    /**
     * Shares "thrift_enum" with thriftEnum and adds only the nullable parameter type.
     */
    fun nullableThriftEnum(value: ThriftEnum?): SupportedPropertyTypes {
        return set("thrift_enum", value)
    }

    /**
     * The safe call passes null through instead of an array. The key "string_array" is also
     * written by kotlinArray(Array<String>) and appendKotlinArray(Array<String>).
     */
    fun stringArray(value: Collection<String>?): SupportedPropertyTypes {
        return set("string_array", value?.toTypedArray())
    }

    /**
     * toIntArray unboxes the collection into a primitive IntArray, the same form
     * nativeArray(IntArray) writes to "int_array". A null collection stays null.
     */
    fun intArray(value: Collection<Int>?): SupportedPropertyTypes {
        return set("int_array", value?.toIntArray())
    }

    /**
     * Splits the map into two parallel arrays whose positions line up because keys and values
     * follow the same map's iteration order. For example, mapOf("a" to 1, "b" to 2) gives keys
     * ["a", "b"] and values [1, 2], and an empty map gives two empty arrays.
     */
    fun stringToIntMap(value: Map<String, Int>): SupportedPropertyTypes {
        set("string_to_int_keys", value.keys.toTypedArray())
        set("string_to_int_values", value.values.toIntArray())
        // The results of both set calls are discarded, so the builder itself is returned once both
        // keys are written.
        return this
    }

    /**
     * Each array is passed to set with an explicit element class, ThriftEnum for keys and
     * EnumExtensions for values. The values stay an object array rather than being unboxed.
     */
    fun enumToEnumMap(value: Map<ThriftEnum, EnumExtensions>): SupportedPropertyTypes {
        set("enum_to_enum_keys", value.keys.toTypedArray(), ThriftEnum::class.java)
        set("enum_to_enum_values", value.values.toTypedArray(), EnumExtensions::class.java)
        return this
    }

    /**
     * Mixes the two forms: enum keys go out as an object array tagged with ThriftEnum, and int
     * values go out as a primitive IntArray.
     */
    fun enumToIntMap(value: Map<ThriftEnum, Int>): SupportedPropertyTypes {
        set("enum_to_int_keys", value.keys.toTypedArray(), ThriftEnum::class.java)
        set("enum_to_int_values", value.values.toIntArray())
        return this
    }

    /**
     * Every other kotlinArray overload converts its boxed Array to the primitive counterpart, so a
     * key receives the same array type whether the caller used kotlinArray or nativeArray.
     * Array<String> has no primitive form and is passed as-is.
     */
    fun kotlinArray(value: Array<String>): SupportedPropertyTypes {
        return set("string_array", value)
    }

    fun kotlinArray(value: Array<Boolean>): SupportedPropertyTypes {
        return set("boolean_array", value.toBooleanArray())
    }

    fun kotlinArray(value: Array<Byte>): SupportedPropertyTypes {
        return set("byte_array", value.toByteArray())
    }

    fun kotlinArray(value: Array<Short>): SupportedPropertyTypes {
        return set("short_array", value.toShortArray())
    }

    fun kotlinArray(value: Array<Int>): SupportedPropertyTypes {
        return set("int_array", value.toIntArray())
    }

    fun kotlinArray(value: Array<Long>): SupportedPropertyTypes {
        return set("long_array", value.toLongArray())
    }

    fun kotlinArray(value: Array<Float>): SupportedPropertyTypes {
        return set("float_array", value.toFloatArray())
    }

    fun kotlinArray(value: Array<Double>): SupportedPropertyTypes {
        return set("double_array", value.toDoubleArray())
    }

    /**
     * Primitive arrays go straight to set, with no conversion here, under the same keys the boxed
     * overloads use.
     */
    fun nativeArray(value: BooleanArray): SupportedPropertyTypes {
        return set("boolean_array", value)
    }

    fun nativeArray(value: ByteArray): SupportedPropertyTypes {
        return set("byte_array", value)
    }

    fun nativeArray(value: ShortArray): SupportedPropertyTypes {
        return set("short_array", value)
    }

    fun nativeArray(value: IntArray): SupportedPropertyTypes {
        return set("int_array", value)
    }

    fun nativeArray(value: LongArray): SupportedPropertyTypes {
        return set("long_array", value)
    }

    fun nativeArray(value: FloatArray): SupportedPropertyTypes {
        return set("float_array", value)
    }

    fun nativeArray(value: DoubleArray): SupportedPropertyTypes {
        return set("double_array", value)
    }

    /**
     * Null entries in the list are kept in the array. This variant passes only ThriftEnum as the
     * class argument.
     */
    fun enumArray(value: List<ThriftEnum?>): SupportedPropertyTypes {
        return set("enum_array", value.toTypedArray(), ThriftEnum::class.java)
    }

    /**
     * Passes two classes, EnumExtensions then ThriftEnum, for the same "enum_array" key that
     * enumArray writes with ThriftEnum alone.
     */
    fun extendedEnumArray(value: List<EnumExtensions?>): SupportedPropertyTypes {
        return set("enum_array", value.toTypedArray(), EnumExtensions::class.java, ThriftEnum::class.java)
    }

    /**
     * Passes GeneralEnum as a class argument, whereas thriftEnum calls set without one.
     */
    fun generalEnum(value: GeneralEnum): SupportedPropertyTypes {
        return set("general_enum", value, GeneralEnum::class.java)
    }

    /**
     * Uses the same two-class form as extendedEnumArray, but for a single value under
     * "extended_enum".
     */
    fun extendedEnum(value: EnumExtensions): SupportedPropertyTypes {
        return set("extended_enum", value, EnumExtensions::class.java, ThriftEnum::class.java)
    }

    /**
     * The three envelope methods pass Scope.Envelope explicitly instead of relying on the
     * constructor's defaultScope. They use keys no Event-scoped method here writes.
     */
    fun envelopeProperty(value: String?): SupportedPropertyTypes {
        return set("envelope", value, Scope.Envelope)
    }

    fun envelopeBoolean(value: Boolean?): SupportedPropertyTypes {
        return set("envelope_boolean", value, Scope.Envelope)
    }

    fun envelopeBooleanArray(value: BooleanArray?): SupportedPropertyTypes {
        return set("envelope_boolean_array", value, Scope.Envelope)
    }

    /**
     * Each increment method has its own key per numeric type, so int, long, float and double
     * deltas never land on the same entry.
     */
    fun incrementInt(increment: Int): SupportedPropertyTypes {
        return increment("increment_int", increment)
    }

    fun incrementLong(increment: Long): SupportedPropertyTypes {
        return increment("increment_long", increment)
    }

    fun incrementFloat(increment: Float): SupportedPropertyTypes {
        return increment("increment_float", increment)
    }

    fun incrementDouble(increment: Double): SupportedPropertyTypes {
        return increment("increment_double", increment)
    }

    /**
     * "append_string" is written only by this method; no set method here touches it.
     */
    fun appendString(increment: String): SupportedPropertyTypes {
        return append("append_string", increment)
    }

    /**
     * The append overloads reuse the array keys of kotlinArray and nativeArray, so a test can set
     * an array and then append to that same key. Boxed inputs are unboxed first, as in
     * kotlinArray.
     */
    fun appendKotlinArray(value: Array<String>): SupportedPropertyTypes {
        return append("string_array", value)
    }

    fun appendKotlinArray(value: Array<Boolean>): SupportedPropertyTypes {
        return append("boolean_array", value.toBooleanArray())
    }

    fun appendKotlinArray(value: Array<Byte>): SupportedPropertyTypes {
        return append("byte_array", value.toByteArray())
    }

    fun appendKotlinArray(value: Array<Short>): SupportedPropertyTypes {
        return append("short_array", value.toShortArray())
    }

    fun appendKotlinArray(value: Array<Int>): SupportedPropertyTypes {
        return append("int_array", value.toIntArray())
    }

    fun appendKotlinArray(value: Array<Long>): SupportedPropertyTypes {
        return append("long_array", value.toLongArray())
    }

    fun appendKotlinArray(value: Array<Float>): SupportedPropertyTypes {
        return append("float_array", value.toFloatArray())
    }

    fun appendKotlinArray(value: Array<Double>): SupportedPropertyTypes {
        return append("double_array", value.toDoubleArray())
    }

    /**
     * Primitive arrays are appended as given, without conversion.
     */
    fun appendNativeArray(value: BooleanArray): SupportedPropertyTypes {
        return append("boolean_array", value)
    }

    fun appendNativeArray(value: ByteArray): SupportedPropertyTypes {
        return append("byte_array", value)
    }

    fun appendNativeArray(value: ShortArray): SupportedPropertyTypes {
        return append("short_array", value)
    }

    fun appendNativeArray(value: IntArray): SupportedPropertyTypes {
        return append("int_array", value)
    }

    fun appendNativeArray(value: LongArray): SupportedPropertyTypes {
        return append("long_array", value)
    }

    fun appendNativeArray(value: FloatArray): SupportedPropertyTypes {
        return append("float_array", value)
    }

    fun appendNativeArray(value: DoubleArray): SupportedPropertyTypes {
        return append("double_array", value)
    }
}
