/*
 * Thrift TEnum with a single constant whose getValue returns 1.
 */
package net.solbeno.zeppa.event.core.testing

import org.apache.thrift.TEnum

enum class NotUsed(private val value: Int) : TEnum {
    NOT_USED(1);

    override fun getValue(): Int = value
}
