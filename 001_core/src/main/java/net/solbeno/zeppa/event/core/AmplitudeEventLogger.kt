/*
 * Forwards each event to an Amplitude client as its event string plus properties, and passes user
 * properties to identify.
 */
package net.solbeno.zeppa.event.core

import com.amplitude.api.AmplitudeClient

class AmplitudeEventLogger(private val client: AmplitudeClient) : EventLogger {
    override fun log(event: LoggableEvent) {
        client.logEvent(event.eventString, event.toProperties())
    }

    override fun identifyUser(properties: Properties) {
        client.identify(properties.identifyUser())
    }
}
