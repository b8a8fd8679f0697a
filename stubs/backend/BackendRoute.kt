// Part of the backend stand-in (stands in for https://www.backend.example/api and the translation
// service https://translation.googleapis.com): routes Fuel's requests for those two hosts to the
// stand-in on http://127.0.0.1:PORT. The app's URLs stay as written.
package backend

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import java.net.URL

object BackendRoute {
    val hosts = setOf("www.backend.example", "translation.googleapis.com")

    private var installed: ((Request) -> Request) -> ((Request) -> Request) = { it }
    private var active = false

    /** Rewrites scheme/host/port of the two hosts on FuelManager.instance; replaces an earlier install. */
    @Synchronized
    fun install(port: Int) {
        uninstall()
        val interceptor: ((Request) -> Request) -> ((Request) -> Request) = { next ->
            { request -> next(reroute(request, port)) }
        }
        FuelManager.instance.addRequestInterceptor(interceptor)
        installed = interceptor
        active = true
    }

    @Synchronized
    fun uninstall() {
        if (active) FuelManager.instance.removeRequestInterceptor(installed)
        active = false
    }

    fun reroute(request: Request, port: Int): Request {
        val url = request.url
        if (url.host in hosts) request.url = URL("http", "127.0.0.1", port, url.file)
        return request
    }
}
