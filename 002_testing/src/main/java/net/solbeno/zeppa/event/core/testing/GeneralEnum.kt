/*
 * Plain enum of four constants, one with an underscored name.
 */
package net.solbeno.zeppa.event.core.testing

enum class GeneralEnum {
    FIRST,
    SECOND,
    THIRD,
    NAME_WITH_UNDERSCORE
}
