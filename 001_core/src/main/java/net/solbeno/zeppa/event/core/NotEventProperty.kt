package net.solbeno.zeppa.event.core

/**
 * Indicates that a method should not be considered to generate an event property.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class NotEventProperty
