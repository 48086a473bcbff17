/*
 * Wraps an EventLogger so that registered hooks see each event and user identification before the
 * wrapped logger does. Hooks sit in a concurrent map keyed by name, so adding under a used key
 * replaces the old hook.
 */
package net.solbeno.zeppa.event.core

import java.util.concurrent.ConcurrentHashMap

class EventLoggerHooks(private val logger: EventLogger) : EventLogger {
    private val hooks: ConcurrentHashMap<String, EventLoggerHook> = ConcurrentHashMap()

    override fun log(event: LoggableEvent) {
        hooks.forEach { (_, hook) -> hook.onEvent(event) }
        logger.log(event)
    }

    override fun identifyUser(properties: Properties) {
        hooks.forEach { (_, hook) -> hook.onIdentifyUser(properties) }
        logger.identifyUser(properties)
    }

    fun add(key: String, hookRecorder: EventLoggerHook) = hooks.put(key, hookRecorder)

    fun add(key: String, hook: (LoggableEvent) -> Unit) =
            hooks.put(key, HookFromLambda(hook))

    fun remove(key: String): EventLoggerHook? = hooks.remove(key)

    fun <T> remove(hook: T): T {
        // Matches by identity and removes only the first key found, so a hook stored under two
        // keys stays under the other one.
        hooks.filterValues { it === hook }.keys.firstOrNull()?.let {
            hooks.remove(it)
        }
        return hook
    }

    class HookFromLambda(var hook: (LoggableEvent) -> Unit) : EventLoggerHook {
        override fun onEvent(event: LoggableEvent) = hook(event)
    }
}
