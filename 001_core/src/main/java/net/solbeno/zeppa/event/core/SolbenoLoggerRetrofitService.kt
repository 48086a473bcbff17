/*
 * Retrofit call that POSTs a string body to "log" with a build query parameter.
 */
package net.solbeno.zeppa.event.core

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface SolbenoLoggerRetrofitService {
    @POST("log")
    fun log(@Body body: String, @Query("build") build: String): Call<String>
}
