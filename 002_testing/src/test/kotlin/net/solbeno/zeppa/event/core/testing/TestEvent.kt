/*
 * Test event named by its constructor argument (default "shown"), with item and GeneralEnum kind
 * properties.
 */
package net.solbeno.zeppa.event.core.testing

import net.solbeno.zeppa.event.core.MapEventProperties
import net.solbeno.zeppa.event.core.Scope

class TestEvent(name: String = "shown") : MapEventProperties<TestEvent>({ TestEvent(name) }) {
    init {
        set(EVENT_KEY, name, Scope.Envelope)
    }

    fun item(id: String?) = set("item", id)

    fun kind(kind: GeneralEnum?) = set("kind", kind, GeneralEnum::class.java)
}
