/*
 * Checks, under Robolectric, that the app builds its API and its client service from two separate
 * OkHttp clients, only the API's having a disk cache, and that both name the app in User-Agent.
 * The client helper reaches each client through one of the app's private lazy Retrofit fields.
 */
package rikka.nopeeking

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import rikka.nopeeking.app.NPApplication

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication() as NPApplication

    /** The client behind one of the app's Retrofit instances. */
    private fun client(field: String): OkHttpClient {
        val lazy = NPApplication::class.java.getDeclaredField(field).apply { isAccessible = true }.get(app)
        // Reading value builds the Retrofit if nothing has built it yet; its call factory is the
        // OkHttpClient it was given.
        return ((lazy as Lazy<*>).value as Retrofit).callFactory() as OkHttpClient
    }

    @Test
    fun apiAndServiceComeFromTwoClients() {
        assertTrue(Proxy.isProxyClass(NPApplication.getApi(app).javaClass))
        val service = NPApplication.getService(app)
        assertTrue(Proxy.isProxyClass(service.javaClass))
        // A second getService gives the same proxy, so the service is created once.
        assertSame(service, NPApplication.getService(app))

        val api = client("retrofitLazy")
        val clientService = client("clientRetrofitLazy")
        assertNotSame(api, clientService)
        val cache = api.cache()!!
        assertEquals(File(app.createDeviceProtectedStorageContext().cacheDir, "api"), cache.directory())
        // 100 × 1024 × 1024 = 104,857,600 bytes.
        assertEquals(100L * 1024 * 1024, cache.maxSize())
        assertNull(clientService.cache())
    }

    @Test
    fun requestsNameTheApp() {
        val agents = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            agents += exchange.requestHeaders.getFirst("User-Agent")
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()
            for (field in listOf("retrofitLazy", "clientRetrofitLazy")) {
                // Calls go straight through each OkHttpClient, not Retrofit, so only the client's
                // own interceptors can set the header.
                client(field).newCall(request).execute().close()
            }
        } finally {
            server.stop(0)
        }
        // Package name, "/", then the version name, here 1.0, as AppInterceptor builds it.
        assertEquals(listOf("rikka.nopeeking/1.0", "rikka.nopeeking/1.0"), agents)
    }
}
