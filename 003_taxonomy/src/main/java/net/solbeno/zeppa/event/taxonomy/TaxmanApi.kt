/*
 * Reads and writes a taxonomy as JSON over HTTP. Both calls add the optional API key header
 * through connect before sending. A status that is not accepted becomes a RuntimeException that
 * carries the server's reply body.
 */
package net.solbeno.zeppa.event.taxonomy

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun getTaxonomy(taxmanURL: URL): JSONObject {
    val conn = taxmanURL.openConnection() as HttpURLConnection
    connect(conn)
    // A 2xx reply is read from the input stream and any other from the error stream; a missing
    // stream gives an empty string.
    val response = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { reader ->
        reader.readText()
    }.orEmpty()
    if (conn.responseCode in 200..299) {
        conn.disconnect()
        return JSONObject(response)
    } else {
        throw RuntimeException("Unable to get taxonomy from taxman API\n$response")
    }
}

// Adds the API key from the environment, when set, before connecting
@Throws(IOException::class)
private fun connect(connection: HttpURLConnection) {
    System.getenv("TAXMAN_API_KEY")?.let {
        connection.setRequestProperty("apikey", it)
    }
    connection.connect()
}

fun putTaxonomy(taxonomy: JSONObject, taxmanURL: URL) {
    val conn = taxmanURL.openConnection() as HttpURLConnection
    conn.requestMethod = "PUT"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.doInput = true
    connect(conn)
    conn.outputStream.bufferedWriter().use { writer ->
        writer.write(taxonomy.toString())
    }
    // Only 200 and 201 count as success here, so other 2xx codes fall to the error branch.
    if (conn.responseCode in 200..201) {
        conn.disconnect()
    } else {
        val error = conn.errorStream?.bufferedReader()?.use { reader ->
            reader.readText()
        }.orEmpty()

        // A JSON error body is cut down to its issues array, printed with an indent of one; any
        // other body is kept as plain text.
        val errorMessage = when (conn.contentType.orEmpty().startsWith("application/json")) {
            true -> JSONObject(error).getJSONArray("issues").toString(1)
            false -> error
        }

        val errorContext = "Unable to update remote taxonomy.\n${conn.responseMessage}\n$errorMessage"
        throw RuntimeException(errorContext)
    }
}
