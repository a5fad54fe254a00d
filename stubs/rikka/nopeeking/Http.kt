// Stand-in for the app's HTTP layer: thin classes that hand on to OkHttp 3, Retrofit 2, RxJava 2 and Jackson.
package rikka.nopeeking

import io.reactivex.Scheduler
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

typealias Cache = okhttp3.Cache

typealias JsonMapper = com.fasterxml.jackson.databind.json.JsonMapper

class HttpClient(builder: Builder) : Call.Factory {
    val client: OkHttpClient = OkHttpClient.Builder().cache(builder.cache)
        .apply { interceptors().addAll(builder.interceptors) }.build()

    override fun newCall(request: Request): Call = client.newCall(request)

    class Builder {
        var cache: Cache? = null
        val interceptors = mutableListOf<Interceptor>()
    }
}

class HttpRetrofit(val retrofit: Retrofit) {
    fun <T> create(service: Class<T>): T = retrofit.create(service)

    class Builder {
        val callAdapterFactories = mutableListOf<CallAdapter.Factory>()
        val converterFactories = mutableListOf<Converter.Factory>()
        var callFactory: Call.Factory? = null
        private var baseUrl = ""

        fun baseUrl(baseUrl: String) = also { this.baseUrl = baseUrl }

        fun build(): HttpRetrofit {
            val builder = Retrofit.Builder().baseUrl(baseUrl).callFactory(callFactory!!)
            callAdapterFactories.forEach { builder.addCallAdapterFactory(it) }
            converterFactories.forEach { builder.addConverterFactory(it) }
            return HttpRetrofit(builder.build())
        }
    }
}

/** RxJava 2's call adapter factory, on [scheduler] or, with none, synchronous or [isAsync]. */
fun CallAdapterFactory(scheduler: Scheduler?, isAsync: Boolean): CallAdapter.Factory = when {
    scheduler != null -> RxJava2CallAdapterFactory.createWithScheduler(scheduler)
    isAsync -> RxJava2CallAdapterFactory.createAsync()
    else -> RxJava2CallAdapterFactory.create()
}

fun ConverterFactory(mapper: JsonMapper): Converter.Factory = JacksonConverterFactory.create(mapper)

object Checks {
    fun checkNotNull(value: Any?, message: String) {
        if (value == null) throw NullPointerException(message)
    }
}
