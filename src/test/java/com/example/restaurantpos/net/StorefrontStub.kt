/*
 * Runs the Storefront program in a child JVM, passing port 0 and the accepted key. The first line
 * the child prints must end in ":port", and url is built from that port. A daemon thread then
 * drains the rest of the output. call makes one HTTP request to the stub, and received reads
 * /stub/received to return what was posted to a route.
 */
package com.example.restaurantpos.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Runs stubs/Storefront.java as a child process on a free loopback port. */
class StorefrontStub(val key: String = "testkey") : AutoCloseable {
    private val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/Storefront.java", "0", key)
        .redirectErrorStream(true).start()
    private val out = proc.inputStream.bufferedReader()
    val url: String = "http://127.0.0.1:" + out.readLine().substringAfterLast(':')

    init { Thread { out.forEachLine { } }.apply { isDaemon = true }.start() }

    fun call(method: String, path: String, body: String? = null): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.inputStream.bufferedReader().use { it.readText() }.also { c.disconnect() }
    }

    /**
     * optJSONArray yields null when nothing was posted to the route yet.
     */
    fun received(route: String) = JSONObject(call("GET", "/stub/received")).optJSONArray(route)

    override fun close() { proc.destroy() }
}
