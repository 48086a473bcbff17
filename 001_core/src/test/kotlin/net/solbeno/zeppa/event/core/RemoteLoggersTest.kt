/*
 * Exercises the two remote loggers against a local MockWebServer. The Solbeno test checks that
 * each log call posts a JSON body to "log" with the build query, that the logger adds a per-call
 * dedupe key to the posted copy only, that 503 answers are retried after growing pauses, and that
 * a 404 ends the attempts. The Amplitude test points a real AmplitudeClient at the mock server,
 * then decodes its form upload to find the logged event and the identify call.
 */
package net.solbeno.zeppa.event.core

import com.amplitude.api.AmplitudeClient
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Minimal event whose envelope name is "played"; level is its only event property.
 */
class Played : MapEventProperties<Played>({ Played() }) {
    init {
        set(EVENT_KEY, "played", Scope.Envelope)
    }

    fun level(level: Int?) = set("level", level)
}

/**
 * User-scope setter: name is a plain set, while games is an increment, which the Amplitude test
 * finds under "$add".
 */
class UserTraits : MapPropertiesSetter<UserTraits>(Scope.User) {
    fun name(name: String?) = set("name", name)
    fun games(games: Int?) = increment("games", games)
}

class SolbenoEventLoggerTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Waits up to 5 s for the next request and fails if none arrives. It checks the method and the
     * build=42 query from the logger's constructor, then returns the first entry of the body's
     * "events" array.
     */
    private fun nextEvent(): JSONObject {
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/log?build=42", request.path)
        return JSONObject(request.body.readUtf8()).getJSONArray("events").getJSONObject(0)
    }

    @Test
    fun postsEventsWithDedupeKeysAndRetriesServerErrors() {
        // Responses are used in order: 200 for the first log, then 503, 503, 200 for the three
        // tries of the second log, and 404 for the third log.
        listOf(200, 503, 503, 200, 404).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        val logger = SolbenoEventLogger(server.url("/").toString(), OkHttpClient(), "42")
        // A short base delay keeps the test fast; the asserted gaps below are at least 100 ms and
        // then at least 200 ms.
        logger.millisecondsBeforeRetry = 100
        val event = Played().level(3)

        logger.log(event)
        val first = nextEvent()
        // Taking out the key, an Int, leaves a body that must match the event's own Solbeno JSON.
        val key = first.getJSONObject("properties").remove("event_dedupe_key") as Int
        assertTrue(first.similar(event.toSolbenoJson()))
        // The event itself never gains the key; only the posted copy carries it.
        assertFalse(event.toSolbenoJson().getJSONObject("properties").has("event_dedupe_key"))

        logger.log(event)
        val tries = (1..3).map { nextEvent() to System.nanoTime() }
        // All tries of one log call repeat the same key, which is one above the previous call's
        // key.
        tries.forEach { assertEquals(key + 1, it.first.getJSONObject("properties").getInt("event_dedupe_key")) }
        assertTrue(TimeUnit.NANOSECONDS.toMillis(tries[1].second - tries[0].second) >= 100)
        assertTrue(TimeUnit.NANOSECONDS.toMillis(tries[2].second - tries[1].second) >= 200)

        logger.log(event)
        nextEvent()
        // The 404 is not retried: no further request comes within 500 ms.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        // This logger refuses user properties; the message names UserPropertiesEventDecorator.
        val error = assertThrows(RuntimeException::class.java) { logger.identifyUser(UserTraits().name("a")) }
        assertTrue(error.message!!.contains("UserPropertiesEventDecorator"))
    }
}

/**
 * Robolectric supplies the Android application that AmplitudeClient needs for initialize.
 */
@RunWith(RobolectricTestRunner::class)
class AmplitudeEventLoggerTest {
    @Test
    fun uploadsEventsAndIdentifyToAmplitude() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("success"))
        val client = AmplitudeClient()
            .initialize(RuntimeEnvironment.getApplication(), "api-key")
            .setServerUrl(server.url("/").toString())
        val logger = AmplitudeEventLogger(client)
        val event = Played().level(7)

        logger.log(event)
        logger.identifyUser(UserTraits().name("ada").games(2))
        client.uploadEvents()

        // The upload is a URL-encoded form; each pair is split at "=" and decoded, and field "e"
        // holds the JSON array of events.
        val form = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val uploaded = JSONArray(form["e"])
        assertEquals(2, uploaded.length())
        val logged = uploaded.getJSONObject(0)
        assertEquals("played", logged.getString("event_type"))
        // Amplitude's event_properties equal the event's toProperties, so the envelope name
        // travels only as event_type.
        assertEquals(event.toProperties().toString(), logged.getJSONObject("event_properties").toString())
        val identify = uploaded.getJSONObject(1)
        // identifyUser becomes a "$identify" event: the plain name lands under "$set" and the
        // games increment under "$add".
        assertEquals("\$identify", identify.getString("event_type"))
        val operations = identify.getJSONObject("user_properties")
        assertEquals("ada", operations.getJSONObject("\$set").getString("name"))
        assertEquals(2, operations.getJSONObject("\$add").getInt("games"))
        server.shutdown()
    }
}
