/*
 * Records the int values already taken and hands out the lowest free one, by default counting up
 * from 1.
 */
package net.solbeno.zeppa.event.taxonomy

open class EnumValues : EnumValuePool {

    private val valueSet = mutableSetOf<Int>()
    val values: Set<Int> get() = valueSet

    override fun add(value: Int) = valueSet.add(value)

    override fun getNextValue(constant: Any?, enum: Class<*>) = getLowestAvailableValue(1)

    /**
     * Steps up from the floor past every taken value; with values {1, 2, 4} and floor 1 it returns
     * 3.
     */
    protected fun getLowestAvailableValue(higherOrEqualTo: Int): Int {
        var nextValue = higherOrEqualTo
        while (valueSet.contains(nextValue)) {
            nextValue++
        }
        return nextValue
    }
}
