/*
 * Builds a Taxonomy whose enum values come from ThriftEnumValues. It also creates Thrift enum
 * parameters that are not Java enums through their int constructor.
 */
package net.solbeno.zeppa.event.taxonomy

import java.time.Instant
import org.apache.thrift.TEnum

class ThriftTaxonomy constructor(
    appId: String,
    defaultLifecycle: Taxonomy.Lifecycle = Taxonomy.Lifecycle.PreProduction,
    timestamp: Instant = Instant.now()
) :
    Taxonomy(
        appId = appId,
        defaultLifecycle = defaultLifecycle,
        timestamp = timestamp,
        enumValuePoolFactory = { ThriftEnumValues() }
    ) {

    override fun instantiateParameter(parameter: Class<*>): Any? {
        // Only classes that implement TEnum and are not Java enums take this path; they need a
        // public constructor that takes one primitive int, and 1 is passed.
        return if (!parameter.isEnum && TEnum::class.java.isAssignableFrom(parameter)) {
            // Thrift enum classes are built through their int constructor; Java enums take their first constant
            val constructor = parameter.getConstructor(Int::class.java)
            constructor.newInstance(1)
        } else {
            super.instantiateParameter(parameter)
        }
    }
}
