/*
 * Wires a sample event-logging pipeline. SongPlayed and Listener build property maps, and Song
 * turns itself into a SongPlayed event. main wraps a console logger in several layers under
 * EventLoggerHooks and registers a summary hook. It identifies a listener before logging two
 * songs, then emits a summary and prints a taxonomy as JSON.
 */
package net.solbeno.zeppa.example

import net.solbeno.zeppa.event.core.ConsoleEventLogger
import net.solbeno.zeppa.event.core.EventLoggerHooks
import net.solbeno.zeppa.event.core.EventRepresentation
import net.solbeno.zeppa.event.core.EventsSummaryHook
import net.solbeno.zeppa.event.core.MapEventProperties
import net.solbeno.zeppa.event.core.MapPropertiesSetter
import net.solbeno.zeppa.event.core.Mapper
import net.solbeno.zeppa.event.core.PropertyBlacklistFilter
import net.solbeno.zeppa.event.core.Scope
import net.solbeno.zeppa.event.core.UserPropertiesEventDecorator
import net.solbeno.zeppa.event.taxonomy.Taxonomy
import org.json.JSONObject

enum class Mood { CALM, LOUD_AND_PROUD }

/**
 * The lambda given to the base class builds a fresh SongPlayed with the same name. init stores
 * that name under EVENT_KEY with an explicit Scope.Envelope, unlike the other setters.
 */
class SongPlayed(name: String = "song_played") : MapEventProperties<SongPlayed>({ SongPlayed(name) }) {
    init {
        set(EVENT_KEY, name, Scope.Envelope)
    }

    fun title(title: String?) = set("title", title)
    fun seconds(seconds: Int?) = set("seconds", seconds)
    fun mood(mood: Mood?) = set("mood", mood, Mood::class.java)
    fun device(id: String?) = set("device_id", id)
}

class Listener : MapPropertiesSetter<Listener>(Scope.User) {
    fun name(name: String?) = set("name", name)
}

data class Song(val title: String, val seconds: Int, val mood: Mood) : EventRepresentation {
    /**
     * The device is fixed as phone-1 for every song.
     */
    override fun toEvent() = SongPlayed().title(title).seconds(seconds).mood(mood).device("phone-1")
}

fun main() {
    val summary = EventsSummaryHook("song_played")
    val console = UserPropertiesEventDecorator(ConsoleEventLogger("| "))
    // Each logger wraps the next: Mapper wraps the filter, and the filter wraps the decorator
    // around the console logger.
    val logger = EventLoggerHooks(Mapper(enumMapping = Mapper.BOOK_TITLE, logger = PropertyBlacklistFilter(listOf("device_id"), console)))
    logger.add("summary", summary)

    logger.identifyUser(Listener().name("Ada"))
    logger.log(Song("Blue", 200, Mood.CALM))
    logger.log(Song("Red", 180, Mood.LOUD_AND_PROUD))
    // The summary is logged through the same hooked logger as an anonymous representation named
    // songs_summary.
    summary.logSummary(object : EventRepresentation {
        override fun toEvent() = SongPlayed("songs_summary")
    }, logger)

    // JSONObject.toString(2) indents the taxonomy output by two spaces.
    println(Taxonomy(JSONObject().put("appid", "example")).apply { update(SongPlayed()) }.toJson().toString(2))
}
