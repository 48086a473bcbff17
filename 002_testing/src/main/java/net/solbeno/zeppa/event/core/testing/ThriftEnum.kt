/*
 * Thrift enum whose two constants carry values 1 and 2.
 */
package net.solbeno.zeppa.event.core.testing

import org.apache.thrift.TEnum

enum class ThriftEnum(private val value: Int) : TEnum {
    FIRST(1),
    SECOND(2);

    override fun getValue(): Int = value
}
