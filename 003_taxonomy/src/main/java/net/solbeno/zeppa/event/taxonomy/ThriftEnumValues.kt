/*
 * Lets a Thrift enum constant keep its own value when that is free, or else take the next free
 * value above it; other enums start from 1.
 */
package net.solbeno.zeppa.event.taxonomy

import org.apache.thrift.TEnum

class ThriftEnumValues : EnumValues() {

    override fun getNextValue(constant: Any?, enum: Class<*>): Int {
        return if (enum.interfaces.contains(TEnum::class.java)) {
            getLowestAvailableValue((constant as TEnum).value)
        } else {
            super.getNextValue(constant, enum)
        }
    }
}
