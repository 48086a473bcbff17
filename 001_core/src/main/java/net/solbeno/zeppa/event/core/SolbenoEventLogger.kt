/*
 * Sends logged events to a Retrofit service as a JSON body with an "events" array, and stamps a
 * rolling dedupe key on each event copy. Events are queued under a lock and drained into one body
 * per log call. Each request runs asynchronously, and a 5xx response is retried on a single-thread
 * executor after a delay that doubles each time. Transport failures get no retry, and identifyUser
 * always throws.
 */
package net.solbeno.zeppa.event.core

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class SolbenoEventLogger(solbenoLoggingApiUrl: String, client: OkHttpClient, val build: String) : EventLogger {
    /**
     * Acts as both the scheduled task and the callback for its own request; each run clones the
     * call because a Retrofit call runs only once.
     */
    inner class ExponentialBackoff(private val call: Call<String>, private var nextDelay: Int) : Runnable, Callback<String> {
        override fun run() {
            call.clone().enqueue(this)
        }

        override fun onResponse(call: Call<String>, response: Response<String>) {
            if (response.code() in 500..599) {
                retryWithExponentialBackoff()
            }
        }

        fun retryWithExponentialBackoff() {
            executor.schedule(this, nextDelay.toLong(), TimeUnit.MILLISECONDS)
            // The delay doubles after scheduling, so with 1000 ms the retries wait 1000, 2000,
            // then 4000 ms, with no limit on attempts.
            nextDelay *= 2
        }

        override fun onFailure(call: Call<String>, t: Throwable) {
        }
    }

    /**
     * Also serves as Retrofit's callback executor, so response handling and scheduled retries
     * share this one thread.
     */
    internal val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    var millisecondsBeforeRetry = 1_000
    /**
     * Starts at a random value in the Short range, and toShort() wraps later increments into 16
     * bits.
     */
    var dedupeKey: AtomicInteger = AtomicInteger(Random.Default.nextInt(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()))
    private var events = JSONArray()
    private val solbenoLogger: SolbenoLoggerRetrofitService = Retrofit.Builder()
            .baseUrl(solbenoLoggingApiUrl)
            .client(client)
            .callbackExecutor(executor)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(SolbenoLoggerRetrofitService::class.java)

    override fun log(event: LoggableEvent) {
        val event: LoggableEvent = event.copy()
        event.setDedupeKey(dedupeKey.andIncrement.toShort())
        addEvent(event)
        val body = reapEvents()
        ExponentialBackoff(solbenoLogger.log(body, build), millisecondsBeforeRetry).run()
    }

    @Synchronized
    private fun addEvent(event: LoggableEvent) = events.put(event.toSolbenoJson())

    @Synchronized
    private fun reapEvents(): String {
        val body = JSONObject()
                .put("events", events)
                .toString()
        // Swapping in an empty array clears the queue, so each event goes out in only one body.
        events = JSONArray()
        return body
    }

    override fun identifyUser(properties: Properties) {
        throw RuntimeException("Expecting user properties to be decorated on the events using UserPropertiesEventDecorator")
    }
}
