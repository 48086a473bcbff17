/*
 * Builds and keeps a JSON event taxonomy: event properties with a type, scope and lifecycle, plus
 * the enum types they use, with a numeric value for each constant. Entries loaded from JSON are
 * flagged notInUse. update() then runs the eligible methods of each MapPropertiesSetter with
 * placeholder arguments. Each property reported through the recorder clears its flag and may move
 * its lifecycle. Entries still flagged afterwards are retired, and Void ones are dropped. toJson()
 * writes appid, enums and properties back out, so it should follow update() or the flag is
 * serialized.
 */
package net.solbeno.zeppa.event.taxonomy

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.time.Instant
import net.solbeno.zeppa.event.core.MapPropertiesSetter
import net.solbeno.zeppa.event.core.NotEventProperty
import net.solbeno.zeppa.event.core.Scope
import net.solbeno.zeppa.event.taxonomy.Taxonomy.Lifecycle.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates and updates a Zeppa Event taxonomy. A MapPropertiesSetter is necessary to discover what event properties it supports.
 */
open class Taxonomy internal constructor(private val appId: String,
                                    private val defaultLifecycle: Lifecycle = PreProduction,
                                    private val timestamp: Instant = Instant.now(),
                                    private val enumValuePoolFactory: () -> EnumValuePool = { EnumValues() }) {

    // Keyed by the simple class name of the base enum, so enums from different packages with the
    // same simple name share one entry.
    private val enums: MutableMap<String, EnumConstants> = mutableMapOf()
    // Keyed by property name; the values are the JSON entries written out by toJson, kept in
    // insertion order.
    private val properties: MutableMap<String, JSONObject> = mutableMapOf()

    companion object {
        // Flag set on loaded entries only, and removed by markAsInUse or finalizeLifecycle.
        private const val NOT_IN_USE = "notInUse"
        private const val LAST_MODIFIED = "last_modified"
        private const val TYPE = "type"
        private const val SCOPE = "scope"
        private const val LIFECYCLE = "lifecycle"
        private const val NAME_COLLISION_SUGGESTION = "Consider choosing a different property name"
    }

    // The JSON objects read here are stored and mutated in place, because put returns the same
    // object, so the caller's taxonomy JSON gains the notInUse flags.
    constructor(
            taxonomy: JSONObject,
            releaseType: Lifecycle = PreProduction,
            timestamp: Instant = Instant.now(),
            enumValuePoolFactory: () -> EnumValuePool = { EnumValues() }
    ) : this(taxonomy.getString("appid"), releaseType, timestamp, enumValuePoolFactory) {

        if (taxonomy.has("enums")) {
            taxonomy.getJSONArray("enums")
                    .map { it as JSONObject }
                    .forEach {
                        enums[it.getString("name")] = EnumConstants(it.getJSONArray("fields"), enumValuePoolFactory)
                    }
        }

        if (taxonomy.has("properties")) {
            taxonomy.getJSONArray("properties")
                    .map { it as JSONObject }
                    .forEach {
                        // Every loaded property starts as unused until a recorded call proves
                        // otherwise.
                        properties[it.getString("name")] = it.put(NOT_IN_USE, true)
                    }
        }
    }

    // Recording must come before deletion; reversed, every loaded entry would be retired before it
    // could be marked in use.
    fun update(vararg instances: MapPropertiesSetter<*>) {
        addAllProperties(*instances)
        deleteUnusedValues()
    }

    private val propertyUpdater = object : MapPropertiesSetter.PropertyRecorder {
        override fun record(key: String, typeTemplate: String, scope: Scope, enumType: Class<*>?, extendDefinitionOf: Class<*>?) {
            // "<class>" in the template is replaced by the simple name of the extended enum if
            // there is one, otherwise of enumType. This matches the key addEnum uses.
            val type = if (enumType == null) typeTemplate else {
                val baseType = extendDefinitionOf ?: enumType
                val simpleName = baseType.simpleName
                typeTemplate.replace(MapPropertiesSetter.CLASS_TEMPLATE, simpleName)
            }
            // The enum is registered before the property so that its constants get values under
            // the same key the type string names.
            if (enumType != null) addEnum(enumType, extendDefinitionOf)
            addProperty(key, scope, type)
        }
    }

    // Holds the constants of one enum by name and hands out their numeric values from the pool
    // given by the factory.
    inner class EnumConstants(constants: JSONArray = JSONArray(), enumValuePoolFactory: () -> EnumValuePool) {

        private val constants = mutableMapOf<String, JSONObject>()
        private val values: EnumValuePool = enumValuePoolFactory.invoke()

        init {
            constants.forEach { obj ->
                obj as JSONObject
                // Each loaded value is put into the pool so that new constants cannot reuse it.
                this.constants[obj.getString("name")] = obj.put(NOT_IN_USE, true)
                values.add(obj.getInt("value"))
            }
        }

        /**
         * The constants are matched by toString(), so an enum that overrides toString is stored
         * under those strings.
         */
        fun update(enum: Class<*>) {
            enum.enumConstants.forEach {
                val name = it.toString()
                if (constants.containsKey(name)) {
                    markAsInUse(constants[name]!!)
                } else {
                    // The value is taken from the pool and then added to it, so two new constants
                    // in one update do not get the same value.
                    val value = values.getNextValue(it, enum)
                    values.add(value)
                    constants[name] = newValue()
                            .put("name", name)
                            .put("value", value)
                }
            }
        }

        fun toJSONArray(): JSONArray {
            val result = JSONArray()
            constants.values.forEach { result.put(it) }
            return result
        }

        /**
         * Constants that finalize to Void are removed; ended Production constants stay in the
         * output.
         */
        fun deleteIfUnused() {
            constants.values.removeIf { finalizeLifecycle(it) == Void }
        }
    }

    // Only properties and enum constants are retired; an enum whose constants are all removed
    // keeps an empty fields array.
    fun deleteUnusedValues() {
        properties.values.removeIf { finalizeLifecycle(it) == Void }
        enums.values.forEach { it.deleteIfUnused() }
    }

    // An entry still flagged is ended and its flag cleared; an unflagged one keeps its lifecycle,
    // so one already Void is removed too.
    internal fun finalizeLifecycle(json: JSONObject): Lifecycle {
        return when {
            json.has(NOT_IN_USE) -> {
                json.remove(NOT_IN_USE)
                endLife(json)
            }
            else -> json.getLifecycle()
        }
    }

    private fun endLife(json: JSONObject): Lifecycle {
        var lifecycle = json.getLifecycle()
        // Sacred scopes never change lifecycle here. A non-sacred Production entry becomes
        // ProductionEndOfLife and is kept, while PreProduction or Void becomes Void and is removed
        // by the caller.
        if (lifecycle.isAlive() && !json.isSacred()) {
            lifecycle = lifecycle.endLife()
            json.put(LIFECYCLE, lifecycle)
            json.put(LAST_MODIFIED, timestamp)
        }
        return lifecycle
    }

    // An entry without a scope field counts as not sacred.
    private fun JSONObject.isSacred() = if (this.has(SCOPE)) this.getScope().isSacred() else false
    private fun JSONObject.getScope() = this.getEnum(Scope::class.java, SCOPE)

    /**
     * Add an Enum event property and enumerate its possible values.
     * @param eventEnum A class of type Enum<*>
     * @param extend Another enum class that gets extended by constants from the primary enum class.
     */
    fun addEnum(eventEnum: Class<*>, extend: Class<*>? = null) {
        // Registering the extended enum first gives its constants values before those of
        // eventEnum. For example, base {A, B} extended by {C} fills the "Base" entry with A, B,
        // then C.
        if (extend != null) addEnum(extend)
        val baseType = extend ?: eventEnum
        val simpleName = baseType.simpleName
        enums.getOrPut(simpleName) { EnumConstants(enumValuePoolFactory = enumValuePoolFactory) }.update(eventEnum)
    }

    fun addAllProperties(vararg instances: MapPropertiesSetter<*>) = instances.forEach { addAllProperties(it) }

    // Only methods declared directly on the instance's class are run, not inherited ones.
    fun addAllProperties(instance: MapPropertiesSetter<*>) = instance.javaClass.declaredMethods.forEach {
        if (!it.isSynthetic && !it.isAnnotationPresent(NotEventProperty::class.java)) addProperties(it, instance)
    }

    // The recorder is set on each call so that anything the method records goes to
    // propertyUpdater.
    fun addProperties(method: Method, instance: MapPropertiesSetter<*>) {
        instance.recorder = propertyUpdater
        method.isAccessible = true
        try {
            val parameters = instantiateParameters(method)
            method.invoke(instance, *parameters)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun addProperty(key: String, scope: Scope, type: String) {
        if (properties.containsKey(key)) {
            updateProperty(properties[key]!!, scope, type)
        } else {
            properties[key] = newValue()
                    .put(TYPE, type)
                    .put("name", key)
                    .put(SCOPE, scope)
        }
    }

    private fun instantiateParameters(method: Method): Array<Any?> {
        return method.parameterTypes
                .map { instantiateParameter(it) }
                .toTypedArray()
    }

    /**
     * Builds a placeholder argument of the given type so that a property method can be invoked and recorded.
     */
    open fun instantiateParameter(parameter: Class<*>): Any? = when {
        // An enum with no constants fails here with an index error.
        parameter.isEnum -> parameter.enumConstants[0]
        // Arrays get a single element, using the type's maximum value for numbers.
        parameter.isArray -> when (parameter.componentType) {
            Boolean::class.javaPrimitiveType -> booleanArrayOf(true)
            Byte::class.javaPrimitiveType -> byteArrayOf(127)
            Short::class.javaPrimitiveType -> shortArrayOf(Short.MAX_VALUE)
            Int::class.javaPrimitiveType -> intArrayOf(Int.MAX_VALUE)
            Long::class.javaPrimitiveType -> longArrayOf(Long.MAX_VALUE)
            Float::class.javaPrimitiveType -> floatArrayOf(Float.MAX_VALUE)
            Double::class.javaPrimitiveType -> doubleArrayOf(Double.MAX_VALUE)
            Boolean::class.javaObjectType -> arrayOf(true)
            Byte::class.javaObjectType -> arrayOf<Byte>(127)
            Short::class.javaObjectType -> arrayOf(Short.MAX_VALUE)
            Int::class.javaObjectType -> arrayOf(Int.MAX_VALUE)
            Long::class.javaObjectType -> arrayOf(Long.MAX_VALUE)
            Float::class.javaObjectType -> arrayOf(Float.MAX_VALUE)
            Double::class.javaObjectType -> arrayOf(Double.MAX_VALUE)
            String::class.java -> arrayOf("String")
            else -> throw NotImplementedError("Please add support for array of ${parameter.componentType.name} above this line")
        }
        else -> when (parameter) {
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> true
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> 1.toByte()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> 1.toShort()
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> 1
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> 1L
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> Float.MAX_VALUE
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> Double.MAX_VALUE
            List::class.java, Collection::class.java -> emptyList<Any>()
            Map::class.java -> emptyMap<Any, Any>()
            else -> {
                try {
                    parameter.getDeclaredConstructor().newInstance()
                } catch (e: Throwable) {
                    throw NotImplementedError("Unable to instantiate ${parameter.name}. Move all calls to set(), append(), and increase() to helper methods and annotate the function with @NotEventProperty \n$e")
                }
            }
        }
    }

    // The scope is written before the type check runs, and last_modified moves only on a scope
    // change; a type change alone keeps the old date.
    private fun updateProperty(json: JSONObject, scope: Scope, type: String) {
        val currentScope = json.getEnum(Scope::class.java, SCOPE)
        assertValidScopeChange(json, currentScope, scope)
        json.put(SCOPE, scope)
        assertValidTypeChange(json, type)
        json.put(TYPE, type)
        if (scope != currentScope) {
            json.put(LAST_MODIFIED, timestamp)
        }
        markAsInUse(json)
    }

    // A property in ProductionEndOfLife may take any scope; otherwise the current scope decides
    // through isScopeAllowed.
    private fun assertValidScopeChange(json: JSONObject, currentScope: Scope, scope: Scope) {
        if (json.getLifecycle() != ProductionEndOfLife && !currentScope.isScopeAllowed(scope)) {
            val expectedPropertyType: String = currentScope.fullName
            val propertyType: String = scope.fullName
            val name = json["name"]
            throw RuntimeException("Property \"$name\" cannot be $propertyType because it is, or has been, $expectedPropertyType. ${NAME_COLLISION_SUGGESTION}.")
        }
    }

    private fun assertValidTypeChange(json: JSONObject, type: String) {
        val currentType: String? = json.getString(TYPE)
        // Only a current enum type is locked. It may stay the same or fall back to "String", and
        // any other new type throws.
        if (currentType!!.contains(MapPropertiesSetter.ENUM_TYPE) && currentType != type && type != "String") {
            throw RuntimeException("Cannot change property \"${json["name"]}\" from $currentType to $type. Extend the enum type of $currentType instead by providing it to your set() method!")
        }
    }

    private fun JSONObject.getLifecycle(): Lifecycle {
        return getEnum(Lifecycle::class.java, LIFECYCLE)
    }

    fun newValue(): JSONObject {
        return JSONObject()
                .put(LIFECYCLE, defaultLifecycle)
                .put(LAST_MODIFIED, timestamp)
    }

    // A recorded entry moves to defaultLifecycle, or back to Production if it had ended. With
    // default Production, a loaded PreProduction entry is promoted, while a Production entry stays
    // unchanged with its date untouched, since Production may only go to ProductionEndOfLife.
    private fun markAsInUse(json: JSONObject) {
        json.remove(NOT_IN_USE)
        val currentLifecycle: Lifecycle = json.getLifecycle()
        val nextLifecycle: Lifecycle = if (currentLifecycle == ProductionEndOfLife) Production else defaultLifecycle
        if (currentLifecycle.isChangeAllowed(nextLifecycle)) {
            json.put(LIFECYCLE, nextLifecycle)
            json.put(LAST_MODIFIED, timestamp)
        }
    }

    // Transitions: PreProduction may go to Production or Void, Production only to
    // ProductionEndOfLife, ProductionEndOfLife only back to Production, and Void to anything but
    // ProductionEndOfLife.
    enum class Lifecycle {
        Production,
        ProductionEndOfLife,
        PreProduction,
        Void;

        fun isChangeAllowed(nextLifecycle: Lifecycle): Boolean {
            return when (this) {
                ProductionEndOfLife -> nextLifecycle == Production
                Production -> nextLifecycle == ProductionEndOfLife
                PreProduction -> nextLifecycle == Void || nextLifecycle == Production
                Void -> nextLifecycle != ProductionEndOfLife
            }
        }

        /**
         * Production and PreProduction step down; ProductionEndOfLife and Void stay as they are.
         */
        fun endLife(): Lifecycle {
            return when (this) {
                Production -> ProductionEndOfLife
                PreProduction -> Void
                else -> this
            }
        }

        /**
         * Void counts as alive, so endLife on an unsacred Void entry rewrites Void and refreshes
         * last_modified.
         */
        fun isAlive(): Boolean {
            return this != ProductionEndOfLife
        }
    }

    // The output has the same shape the JSON constructor reads, so it can be loaded back for the
    // next update.
    fun toJson(): JSONObject {
        val taxonomy = JSONObject()
        taxonomy.put("appid", appId)
        taxonomy.put("enums", enumsAsJSONArray())
        taxonomy.put("properties", propertiesAsJSONArray())
        return taxonomy
    }

    private fun enumsAsJSONArray(): JSONArray {
        val enumArray = JSONArray()
        enums.forEach { (name, content) ->
            enumArray.put(JSONObject()
                    .put("name", name)
                    .put("fields", content.toJSONArray()))
        }
        return enumArray
    }

    private fun propertiesAsJSONArray(): JSONArray {
        val propertyArray = JSONArray()
        properties.values.forEach { propertyArray.put(it) }
        return propertyArray
    }

}
