package rikka.nopeeking

import android.app.Application
import okhttp3.Interceptor
import okhttp3.Response

/** The app's API; the files call no endpoint on it. */
interface ApiService

/** The client service; the files call no endpoint on it. */
interface ClientService

/** Names the app on every request. */
class AppInterceptor(private val app: Application) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        val request = chain.request().newBuilder().header("User-Agent", "${app.packageName}/$versionName").build()
        return chain.proceed(request)
    }
}

/** Holds one instance, made by [create]. */
interface LazyHolder {
    var instance: Any?

    fun create(): Any
}

/** Makes the [HttpRetrofit] for [ClientService]: its own client, without a cache. */
class LazyHolderImpl(private val app: Application) : LazyHolder {
    override var instance: Any? = null

    override fun create(): Any {
        val clientBuilder = HttpClient.Builder()
        clientBuilder.interceptors.add(AppInterceptor(app))
        val builder = HttpRetrofit.Builder()
        builder.converterFactories.add(ConverterFactory(JsonMapper()))
        builder.baseUrl("https://service.example/")
        builder.callFactory = HttpClient(clientBuilder)
        return builder.build()
    }
}
