/*
 * Thrift TEnum with two constants; getValue returns each constant's declared integer.
 */
package net.solbeno.zeppa.event.core.testing

import org.apache.thrift.TEnum

enum class EnumExtensions(private val value: Int): TEnum {
    FIRST(1),
    THIRD(2);

    override fun getValue(): Int = value
}
