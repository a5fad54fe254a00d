package rikka.nopeeking

import android.app.Application
import com.fasterxml.jackson.databind.json.JsonMapper
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/** The app's API; the files call no endpoint on it. */
interface ApiService

/** The client service; the files call no endpoint on it. */
interface ClientService

/** Names the app on every request. */
class AppInterceptor(private val app: Application) : Interceptor {
    /** Read from the package once, not on every request. */
    private val userAgent by lazy {
        "${app.packageName}/${app.packageManager.getPackageInfo(app.packageName, 0).versionName}"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", userAgent).build()
        return chain.proceed(request)
    }
}

/** Holds one instance, made by [create]. */
interface LazyHolder {
    var instance: Any?

    fun create(): Any
}

/** Makes the [Retrofit] for [ClientService]: its own client, without a cache. */
class LazyHolderImpl(private val app: Application) : LazyHolder {
    override var instance: Any? = null

    override fun create(): Any {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.interceptors().add(AppInterceptor(app))
        val builder = Retrofit.Builder()
        builder.converterFactories().add(JacksonConverterFactory.create(JsonMapper()))
        builder.baseUrl("https://service.example/")
        builder.callFactory(clientBuilder.build())
        return builder.build()
    }
}
