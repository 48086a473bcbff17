package net.solbeno.zeppa.event.taxonomy

/**
 * Hands out the values of an enum's constants in the taxonomy.
 */
interface EnumValuePool {
    fun add(value: Int): Boolean

    fun getNextValue(constant: Any?, enum: Class<*>): Int
}
