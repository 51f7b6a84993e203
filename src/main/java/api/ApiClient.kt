/*
 * Fetches text and images over HTTP, each call starting its own coroutine on the IO dispatcher and
 * returning a Deferred; every URL first passes through target, so the base override covers all
 * three fetches.
 */
package api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.net.URL

/**
 * HTTP GET over java.net. When the system property "api.baseUrl" holds a base such as
 * http://127.0.0.1:8080, every request goes there with the URL's own path and query; unset, the
 * URL is used as written.
 */
@OptIn(DelicateCoroutinesApi::class)
class ApiClient {

    // Fails (await throws) when the request fails or the server answers with an error status.
    fun downloadAsync(url: String): Deferred<String> = GlobalScope.async(Dispatchers.IO) {
        val target = target(url)
        println("[ApiClient]downloadAsync URL:$target")
        target.readText()
    }

    // null when the fetch fails
    fun fetchStringAsync(url: String): Deferred<String?> = GlobalScope.async(Dispatchers.IO) {
        runCatching { downloadAsync(url).await() }.getOrNull()
    }

    // null when the fetch fails or the data is no image
    fun fetchBitmapAsync(url: String): Deferred<Bitmap?> = GlobalScope.async(Dispatchers.IO) {
        runCatching { target(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }

    private fun target(url: String): URL {
        val base = System.getProperty("api.baseUrl")
        // file is the path plus the query, so with a base ending in a slash and a URL ending in
        // /a/b?x=1 the request goes to base/a/b?x=1; trimming the slash keeps it from doubling,
        // and the URL's own host and port are dropped.
        return if (base.isNullOrEmpty()) URL(url) else URL(base.trimEnd('/') + URL(url).file)
    }
}
