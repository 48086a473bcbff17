/*
 * Builds up event properties through chained, typed setters that each return the concrete builder
 * type. Every set overload hands its value to setScoped, which files a non-null value under the
 * envelope map for Scope.Envelope or the properties map otherwise. It then reports the key, a type
 * template string and the scope to an optional recorder. Increment and append calls skip both the
 * scope choice and the recorder and write straight into the increments map. The three maps and
 * addAll come from MapProperties.
 */
package net.solbeno.zeppa.event.core

import org.apache.thrift.TEnum

@Suppress("UNCHECKED_CAST")
open class MapPropertiesSetter<T>(private val defaultScope: Scope) : MapProperties() {

    /**
     * Receives one call from each set overload invocation, describing the key's declared type; for
     * enum setters the template keeps its placeholder and the class arrives separately as
     * enumType.
     */
    interface PropertyRecorder {
        fun record(
            key: String,
            typeTemplate: String,
            scope: Scope,
            enumType: Class<*>? = null,
            extendDefinitionOf: Class<*>? = null
        )
    }

    /**
     * While null, the setters only store values and report nothing.
     */
    @get:NotEventProperty
    var recorder: PropertyRecorder? = null

    /**
     * Synchronized on this instance; merges the given properties through addAll before returning
     * the builder, so a null argument just returns it unchanged.
     */
    @NotEventProperty
    @Synchronized
    protected fun context(properties: Properties?) : T {
        if (properties != null) {
            addAll(properties)
        }

        return self()
    }

    /**
     * The cast is unchecked under erasure, so a wrong T does not fail here but with
     * ClassCastException where the caller uses the result as T.
     */
    @NotEventProperty
    protected fun self() = this as T

    /**
     * When te is null its runtime class is unknown, so the recorder is told TEnum::class.java
     * instead; otherwise it gets te's own class.
     */
    @NotEventProperty
    protected fun set(
        key: String,
        te: TEnum?,
        scope: Scope = defaultScope
    ) = set(key, te, te?.javaClass ?: TEnum::class.java, null, scope)

    @NotEventProperty
    protected fun <E> set(
        key: String,
        o: E?,
        enumType: Class<E>,
        scope: Scope = defaultScope
    ) = set(key, o, enumType, null, scope)

    /**
     * The enum value is stored as the object itself, whereas the array variant further down stores
     * strings.
     */
    @NotEventProperty
    protected fun <E> set(
        key: String,
        o: E?,
        enumType: Class<E>,
        extendDefinitionOf: Class<*>? = null,
        scope: Scope = defaultScope
    ): T {
        o?.let {
            setScoped(key, o, scope)
        }

        // The recorder is called even when o is null, so a key is described whether or not a value
        // was stored.
        recorder?.record(
            key = key,
            typeTemplate = ENUM_TYPE_TEMPLATE,
            scope = scope,
            enumType = enumType,
            extendDefinitionOf = extendDefinitionOf
        )

        return self()
    }

    // Null values are not stored; the target map depends on the scope.
    @NotEventProperty
    protected fun setScoped(key: String, value: Any?, scope: Scope) {
        if (value != null) {
            // Any scope other than Envelope goes to properties.
            if (scope == Scope.Envelope) {
                envelope[key] = value
            } else {
                properties[key] = value
            }
        }
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: String?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        // Each typed overload passes its own fixed template name, such as "String" here or "Int32"
        // for Int.
        recorder?.record(key, "String", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Byte?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Int8", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Boolean?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Bool", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Short?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Int16", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Int?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Int32", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Long?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Int64", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Float?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Float32", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        value: Double?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, value, scope)
        recorder?.record(key, "Float64", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: Array<String>?, scope: Scope = defaultScope): T {
        setScoped(key, values, scope)
        recorder?.record(key, "Array(String)", scope)
        return self()
    }

    /**
     * Boxed into Array<Int> before storing; the Double and Float array overloads below store their
     * primitive arrays unconverted.
     */
    @NotEventProperty
    protected fun set(key: String, values: IntArray?, scope: Scope = defaultScope): T {
        setScoped(key, values?.toTypedArray(), scope)
        recorder?.record(key, "Array(Int32)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: LongArray?, scope: Scope = defaultScope): T {
        setScoped(key, values?.toTypedArray(), scope)
        recorder?.record(key, "Array(Int64)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(
        key: String,
        values: BooleanArray?,
        scope: Scope = defaultScope
    ): T {
        setScoped(key, values?.toTypedArray(), scope)
        recorder?.record(key, "Array(Bool)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: ByteArray?, scope: Scope = defaultScope): T {
        setScoped(key, values?.toTypedArray(), scope)
        recorder?.record(key, "Array(Int8)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: ShortArray?, scope: Scope = defaultScope): T {
        setScoped(key, values?.toTypedArray(), scope)
        recorder?.record(key, "Array(Int16)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: DoubleArray?, scope: Scope = defaultScope): T {
        setScoped(key, values, scope)
        recorder?.record(key, "Array(Float64)", scope)
        return self()
    }

    @NotEventProperty
    protected fun set(key: String, values: FloatArray?, scope: Scope = defaultScope): T {
        setScoped(key, values, scope)
        recorder?.record(key, "Array(Float32)", scope)
        return self()
    }

    @NotEventProperty
    protected fun <E> set(
        key: String,
        values: Array<E?>?,
        enumType: Class<E>,
        scope: Scope = defaultScope
    ) = set(key, values, enumType, null, scope)

    @NotEventProperty
    protected fun <E> set(
        key: String,
        values: Array<E?>?,
        enumType: Class<E>,
        extendDefinitionOf: Class<*>? = null,
        scope: Scope = defaultScope
    ): T {
        // Each element is stored by toString(), so a null element becomes the string "null"; a
        // null array stores nothing but is still recorded, with template "Array(Enum:<class>)".
        val list = values?.map { it.toString() }
        setScoped(key, list, scope)

        recorder?.record(
            key = key,
            typeTemplate = "Array($ENUM_TYPE_TEMPLATE)",
            scope = scope,
            enumType = enumType,
            extendDefinitionOf = extendDefinitionOf
        )

        return self()
    }

    /**
     * Increments carry no scope and are not reported to the recorder; a second call for the same
     * key replaces the earlier value held under that key in increments.
     */
    @NotEventProperty
    protected fun increment(key: String, value: Int?): T = incrementType(key, value)

    @NotEventProperty
    protected fun increment(key: String, value: Long?): T = incrementType(key, value)

    @NotEventProperty
    protected fun increment(key: String, value: Float?): T = incrementType(key, value)

    @NotEventProperty
    protected fun increment(key: String, value: Double?): T = incrementType(key, value)

    @NotEventProperty
    private fun incrementType(key: String, value: Any?): T {
        if (value != null) {
            increments[key] = value
        }

        return self()
    }

    /**
     * A string append shares incrementType with the numeric increments, so it lands in the same
     * increments map and replaces a numeric increment stored under the same key.
     */
    @NotEventProperty
    protected fun append(key: String, value: String?): T = incrementType(key, value)

    @NotEventProperty
    protected fun append(key: String, values: Array<String>?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: BooleanArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: ByteArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: ShortArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: IntArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: LongArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: FloatArray?): T = incrementArray(key, values)

    @NotEventProperty
    protected fun append(key: String, values: DoubleArray?): T = incrementArray(key, values)

    /**
     * Arrays are stored as given, primitive arrays included, with no boxing as some set overloads
     * do.
     */
    @NotEventProperty
    private fun incrementArray(key: String, values: Any?): T {
        if (values != null) {
            increments[key] = values
        }

        return self()
    }

    /**
     * ENUM_TYPE_TEMPLATE concatenates to "Enum:<class>", where <class> marks the spot for the enum
     * class that record receives separately.
     */
    companion object {
        const val ENUM_TYPE = "Enum:"
        const val CLASS_TEMPLATE = "<class>"
        const val ENUM_TYPE_TEMPLATE = "$ENUM_TYPE$CLASS_TEMPLATE"
    }
}
