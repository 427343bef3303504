package com.norridex.sxmusic.resolver

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * The production [Http], backed by `HttpURLConnection`. A connect/read timeout is thrown as a
 * [ResolveFailure] with [Failure.TIMEOUT], any other I/O error as one with [Failure.NETWORK]. Redirects are
 * not followed; headers/body/verb are supplied by the caller.
 */
object UrlHttp : Http {

    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeoutMs: Int,
    ): Triple<Int, String, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            // A 3xx is returned to the caller as-is.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            for ((name, value) in headers) conn.setRequestProperty(name, value)
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // A HEAD response has no body to read.
            val text = if (method == "HEAD") "" else {
                // For status 400 and above inputStream throws, so the body comes from errorStream,
                // which may be null.
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            Triple(status, text, conn.contentType ?: "")
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException; this catch must come first or timeouts
            // become NETWORK.
            throw ResolveFailure(Failure.TIMEOUT)
        } catch (e: IOException) {
            throw ResolveFailure(Failure.NETWORK)
        } finally {
            conn.disconnect()
        }
    }
}
