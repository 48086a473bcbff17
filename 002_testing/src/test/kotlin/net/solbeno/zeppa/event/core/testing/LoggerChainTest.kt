/*
 * Drives each logger building block around a shared EventLoggerRecorder and checks what the
 * recorder got: which events and user properties, in what order, and with which flattened
 * properties. The components are fan-out, hooks, summaries, gates, client timestamps, filters,
 * mappers, user-property decoration and console printing. Several tests log an event, then check
 * that the caller's instance did not change, because these components are expected to work on
 * copies. flat and names let assertions compare recorded Properties as plain maps and event-name
 * lists.
 */
package net.solbeno.zeppa.event.core.testing

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.solbeno.zeppa.event.core.ClientTimestampDecorator
import net.solbeno.zeppa.event.core.ConsoleEventLogger
import net.solbeno.zeppa.event.core.EventBlacklistFilter
import net.solbeno.zeppa.event.core.EventGate
import net.solbeno.zeppa.event.core.EventLoggerHooks
import net.solbeno.zeppa.event.core.EventLoggers
import net.solbeno.zeppa.event.core.EventMapper
import net.solbeno.zeppa.event.core.EventRepresentation
import net.solbeno.zeppa.event.core.EventWhitelistFilter
import net.solbeno.zeppa.event.core.EventsSummaryHook
import net.solbeno.zeppa.event.core.LoggableEvent
import net.solbeno.zeppa.event.core.LoggingEventGate
import net.solbeno.zeppa.event.core.Mapper
import net.solbeno.zeppa.event.core.Properties
import net.solbeno.zeppa.event.core.PropertyBlacklistFilter
import net.solbeno.zeppa.event.core.PropertyWhitelistFilter
import net.solbeno.zeppa.event.core.Timer
import net.solbeno.zeppa.event.core.UserPropertiesEventDecorator
import net.solbeno.zeppa.event.core.testing.EventLoggerRecorder.Type.EVENT
import net.solbeno.zeppa.event.core.testing.EventLoggerRecorder.Type.USER_PROPERTY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LoggerChainTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    private val recorder = EventLoggerRecorder()

    /**
     * Flat JSON merges envelope and event keys, so a TestEvent shows "event" next to its own
     * properties.
     */
    private fun flat(properties: Properties) = properties.toFlatJson().toMap()

    private fun names() = recorder.events.map { it.eventString }

    /**
     * Wraps a TestEvent of the given name, for APIs that take an EventRepresentation.
     */
    private fun representation(name: String) = object : EventRepresentation {
        override fun toEvent(): LoggableEvent = TestEvent(name)
    }

    @Test
    fun fanOutReachesEveryLogger() {
        val other = EventLoggerRecorder()
        // The map only seeds the loggers; put and remove change the set later, so the last log
        // below reaches "first" alone.
        val loggers = EventLoggers(mapOf("first" to recorder))
        loggers.put("second", other)
        assertTrue(loggers.has("second"))
        val event = TestEvent()
        val user = SupportedPropertyTypes().stringValue("u")

        loggers.log(event)
        loggers.identifyUser(user)
        loggers.remove("second")
        loggers.log(event)

        assertEquals(listOf(event, event), recorder.events)
        assertEquals(listOf(event), other.events)
        // identifyUser fans out the same way as log.
        assertEquals(listOf(user), other.userProperties)
    }

    @Test
    fun hooksSeeEventsBeforeTheLogger() {
        // Every hook runs before the wrapped logger: on the first log the lambda sees 0 recorded
        // events.
        val hooks = EventLoggerHooks(recorder)
        val hook = EventHookRecorder<TestEvent, Properties>()
        val loggedBeforeLambda = mutableListOf<Int>()
        hooks.add("object", hook)
        hooks.add("lambda") { loggedBeforeLambda += recorder.events.size }
        val event = TestEvent()
        val user = SupportedPropertyTypes().stringValue("u")

        hooks.log(event)
        hooks.identifyUser(user)
        val replacement = EventHookRecorder<TestEvent, Properties>()
        // Adding under a name already in use replaces that hook and returns the old one.
        assertSame(hook, hooks.add("object", replacement))
        hooks.remove("lambda")
        // Hooks can be removed by name or by instance, so the third log reaches no hook, yet the
        // recorder still gets it.
        hooks.remove(replacement)
        hooks.log(event)

        assertEquals(listOf(0), loggedBeforeLambda)
        assertEquals(listOf(event), hook.events)
        assertEquals(listOf(user), hook.userProperties)
        assertTrue(replacement.events.isEmpty())
        assertEquals(2, recorder.events.size)
    }

    @Test
    fun summaryKeepsSharedPropertiesAndCount() {
        // The summary only counts events named "shown"; logging it before any such event sends
        // nothing.
        val summary = EventsSummaryHook("shown")
        summary.logSummary(representation("summary"), recorder)
        assertTrue(recorder.events.isEmpty())

        // Both "shown" events have kind FIRST, but only the first has item, so only kind survives;
        // the "other" event is ignored.
        summary.onEvent(TestEvent().item("1").kind(GeneralEnum.FIRST))
        summary.onEvent(TestEvent().kind(GeneralEnum.FIRST))
        summary.onEvent(TestEvent("other").kind(GeneralEnum.FIRST))
        summary.logSummary(representation("summary"), recorder)

        // The summary event takes its name from the representation, keeps the shared properties
        // and adds count 2.
        assertEquals(mapOf("event" to "summary", "kind" to "FIRST", "count" to 2), flat(recorder.events.single()))
        summary.reset()
        assertEquals(0, summary.count)
    }

    @Test
    fun gateQueuesCopiesAndReplaysInOrder() {
        var overflow = 0
        // Gate with room for 3; the callback receives how many entries were dropped.
        val gate = EventGate(3, recorder) { count, _ -> overflow = count }
        val second = TestEvent("second").item("before")
        gate.identifyUser(SupportedPropertyTypes().stringValue("a"))
        gate.log(TestEvent("first"))
        gate.identifyUser(SupportedPropertyTypes().intValue(2))
        gate.log(second)
        gate.log(TestEvent("third"))
        gate.identifyUser(SupportedPropertyTypes().intValue(3))
        // Changing the event after queuing does not reach the replay, which still shows "before",
        // so the gate queued a copy.
        second.item("after")
        assertTrue(recorder.types.isEmpty())

        // Opening replays the queue, then lets calls through; after close, "closed" is held again
        // and never arrives.
        gate.open()
        gate.log(TestEvent("open"))
        gate.close()
        gate.log(TestEvent("closed"))

        assertEquals(1, overflow)
        // The replay starts with one user-property record holding both "a" and 2, then second and
        // third, then user 3; "first" is gone and the overflow count is 1.
        assertEquals(listOf(USER_PROPERTY, EVENT, EVENT, USER_PROPERTY, EVENT), recorder.types)
        assertEquals(mapOf("string" to "a", "int" to 2), flat(recorder.userProperties[0]))
        assertEquals(listOf("second", "third", "open"), names())
        assertEquals("before", flat(recorder.events[0])["item"])

        val template = TestEvent("dropped")
        // Capacity 1: the first event is dropped, and opening sends a copy of the template with
        // count 1 before the kept event, leaving the template without count.
        val logging = LoggingEventGate(template, recorder.apply { clear() }, 1)
        logging.log(TestEvent("first"))
        logging.log(TestEvent("second"))
        logging.open()
        assertEquals(listOf("dropped", "second"), names())
        assertEquals(1, flat(recorder.events[0])["count"])
        assertFalse(template.toFlatJson().has("count"))
    }

    /**
     * Both clocks are plain fields, so a test sets elapsed time and fallback epoch time by hand.
     */
    class FakeTimer : Timer {
        var elapsed = 0L
        var fallback = 0L
        override fun elapsedMillisecondsFromReferencePoint() = elapsed
        override fun fallbackEpochMillisecondsNow() = fallback
    }

    /**
     * Reads client_timestamp from each recorded event, in order.
     */
    private fun timestamps() = recorder.events.map { flat(it)["client_timestamp"] }

    @Test
    fun clientTimestampsFollowServerTime() {
        val timer = FakeTimer()
        // Until time is synchronized the decorator holds events, but user properties pass through
        // at once.
        val decorator = ClientTimestampDecorator(recorder, timer)
        timer.elapsed = 3_000
        decorator.log(TestEvent())
        decorator.identifyUser(SupportedPropertyTypes().intValue(1))
        assertTrue(recorder.events.isEmpty())
        assertEquals(1, recorder.userProperties.size)
        timer.elapsed = 5_000
        // Sync at elapsed 5_000 with server time 1_000_000: the event from elapsed 3_000 gets
        // 1_000_000 − 2_000 = 998_000, and the one at 6_000 gets 1_001_000.
        decorator.synchronizeTime(1_000_000)
        timer.elapsed = 6_000
        decorator.log(TestEvent())
        assertEquals(listOf(998_000L, 1_001_000L), timestamps())

        recorder.clear()
        val fallback = ClientTimestampDecorator(recorder, timer)
        timer.fallback = 50_000
        fallback.log(TestEvent())
        timer.elapsed = 8_000
        // The event was logged at elapsed 6_000; syncing to fallback 50_000 at elapsed 8_000
        // stamps it 50_000 − 2_000 = 48_000.
        fallback.synchronizeToFallbackTime()
        assertEquals(listOf(48_000L), timestamps())

        recorder.clear()
        // Capacity 1 with an overflow template: the second log pushes out "dropped".
        val overflowing = ClientTimestampDecorator(recorder, timer, 1, TestEvent("overflow"))
        timer.elapsed = 100
        overflowing.log(TestEvent("dropped"))
        timer.elapsed = 200
        overflowing.log(TestEvent("kept"))
        timer.elapsed = 1_000
        overflowing.synchronizeTime(10_000)
        assertEquals(listOf("overflow", "kept"), names())
        // Sync at elapsed 1_000 to 10_000: "kept" from 200 gets 9_200, and the overflow event gets
        // 9_100, the time of the dropped event at elapsed 100.
        assertEquals(listOf(9_100L, 9_200L), timestamps())
        assertEquals(1, flat(recorder.events[0])["count"])
    }

    @Test
    fun eventFiltersKeepOrDropByName() {
        // The blacklist drops "other" and the whitelist keeps only "other", so "shown" comes from
        // one and "other" from the other; both pass user properties on.
        val blacklist = EventBlacklistFilter(setOf("other"), recorder)
        val whitelist = EventWhitelistFilter(setOf("other"), recorder)
        listOf(blacklist, whitelist).forEach {
            it.log(TestEvent())
            it.log(TestEvent("other"))
            it.identifyUser(SupportedPropertyTypes().intValue(1))
        }

        assertEquals(listOf("shown", "other"), names())
        assertEquals(2, recorder.userProperties.size)
    }

    @Test
    fun propertyFiltersWorkOnCopies() {
        val event = TestEvent().item("1").kind(GeneralEnum.FIRST)
        // Each property filter works on its own copy: the blacklist removes item, and the
        // whitelist keeps only item.
        PropertyBlacklistFilter(listOf("item"), recorder).log(event)
        PropertyWhitelistFilter(setOf("item"), recorder).apply {
            log(event)
            identifyUser(SupportedPropertyTypes().stringValue("s").intValue(1))
        }

        assertEquals(mapOf("event" to "shown", "kind" to "FIRST"), flat(recorder.events[0]))
        assertEquals(mapOf("event" to "shown", "item" to "1"), flat(recorder.events[1]))
        // The whitelist also trims user properties; string and int are not listed, so nothing is
        // left.
        assertEquals(mapOf<String, Any>(), flat(recorder.userProperties[0]))
        // The caller's event keeps all its keys after both filters.
        assertEquals(mapOf("event" to "shown", "item" to "1", "kind" to "FIRST"), flat(event))
    }

    @Test
    fun mappersRenameKeysValuesAndEvents() {
        // The setter in propertyMappings names the key "string", which becomes "title". Its value
        // "old" becomes "new". Other keys go through keyMapping, and enum values go through
        // BOOK_TITLE.
        val mapper = Mapper(
            propertyMappings = mapOf(SupportedPropertyTypes().stringValue("any") to "title"),
            propertyValueMappings = mapOf(SupportedPropertyTypes().stringValue("old") to "new"),
            keyMapping = { it.uppercase() },
            enumMapping = Mapper.BOOK_TITLE,
            logger = recorder
        )
        mapper.log(TestEvent().with(SupportedPropertyTypes().stringValue("old").intValue(1)).kind(GeneralEnum.NAME_WITH_UNDERSCORE))
        mapper.identifyUser(SupportedPropertyTypes().stringValue("old"))
        // EventMapper renames the event and passes ordinary keys through keyMapping, while the
        // name stays under "event".
        EventMapper(eventMappings = mapOf("shown" to "viewed"), keyMapping = { "k_$it" }, logger = recorder)
            .log(TestEvent().item("1"))

        // The key renamed to "title" is not uppercased; all other keys, including "event", are,
        // and NAME_WITH_UNDERSCORE becomes "Name With Underscore".
        assertEquals(mapOf("EVENT" to "shown", "title" to "new", "INT" to 1, "KIND" to "Name With Underscore"), flat(recorder.events[0]))
        assertEquals(mapOf("title" to "new"), flat(recorder.userProperties[0]))
        assertEquals(mapOf("event" to "viewed", "k_item" to "1"), flat(recorder.events[1]))
        // One enum constant name formatted by each of the four built-in styles.
        assertEquals(
            listOf("Set As Wallpaper", "SetAsWallpaper", "setAsWallpaper", "set_as_wallpaper"),
            listOf(Mapper.BOOK_TITLE, Mapper.UPPER_CAMEL_CASE, Mapper.LOWER_CAMEL_CASE, Mapper.LOWERCASE)
                .map { it("SET_AS_WALLPAPER") }
        )
    }

    @Test
    fun userPropertiesDecorateCopiesOfEvents() {
        // With no logger set, the first log is lost, but user properties keep collecting; the
        // later log carries both "s" and 1.
        val decorator = UserPropertiesEventDecorator()
        val event = TestEvent()
        decorator.identifyUser(SupportedPropertyTypes().stringValue("s"))
        decorator.log(event)
        decorator.identifyUser(SupportedPropertyTypes().intValue(1))
        decorator.logger = recorder
        decorator.log(event)

        assertEquals(mapOf("event" to "shown", "string" to "s", "int" to 1), flat(recorder.events.single()))
        // The decorator adds user properties to a copy, so the caller's event keeps only its name.
        assertEquals(mapOf("event" to "shown"), flat(event))
    }

    @Test
    fun consolePrintsIndentedJsonWithPrefix() {
        val event = TestEvent().item("1")
        val user = SupportedPropertyTypes().intValue(1)
        val output = ByteArrayOutputStream()
        val standardOut = System.out
        System.setOut(PrintStream(output))
        try {
            ConsoleEventLogger("> ").apply {
                log(event)
                identifyUser(user)
            }
        } finally {
            System.setOut(standardOut)
        }

        // Each line of the 2-space-indented Solbeno JSON of the event and of the user properties
        // is printed with the "> " prefix.
        val expected = listOf(event, user).flatMap { it.toSolbenoJson().toString(2).lines() }
        assertEquals(expected.joinToString("") { "> $it\n" }, output.toString())
    }

    @Test
    fun representationsAreLoggedAsEvents() {
        // Logging a representation records the event from its toEvent.
        recorder.log(representation("represented"))
        assertEquals(listOf("represented"), names())
    }

    @Test
    fun recordersKeepInterleavingUntilCleared() {
        val user = SupportedPropertyTypes().intValue(1)
        recorder.log(TestEvent())
        recorder.identifyUser(user)
        recorder.log(TestEvent())
        // types keeps the interleaving of events and user properties, which the separate lists
        // cannot show.
        assertEquals(listOf(EVENT, USER_PROPERTY, EVENT), recorder.types)
        assertEquals(listOf(user), recorder.userProperties)

        recorder.clear()
        assertTrue(recorder.events.isEmpty() && recorder.userProperties.isEmpty() && recorder.types.isEmpty())
    }
}
