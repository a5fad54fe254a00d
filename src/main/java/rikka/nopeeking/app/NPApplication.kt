/*
 * Sets up process-wide state for the app. Before onCreate runs, attachBaseContext loads the native
 * library and moves older preference files into the state, core and client stores, taking a
 * different path when the process name ends in ":observer". onCreate then may start App Center
 * analytics and crash reporting, and it records the application context and a locale-aware
 * context. Two Retrofit clients, the ClientService and ApiService built on them, and the
 * NPDatabase are each created on first use and reached through the instance properties or the
 * companion's static getters. The migrations write into StatePreferences, so that store is
 * assigned in each process before any value is moved into it.
 */
package rikka.nopeeking.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.UserManager
import android.util.Log
import com.fasterxml.jackson.databind.json.JsonMapper
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import java.io.File
import java.util.Locale
import java.util.Objects
import moe.shizuku.api.ShizukuProvider
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import rikka.nopeeking.ActivityManagerUtils
import rikka.nopeeking.ApiService
import rikka.nopeeking.AppCenterStarter
import rikka.nopeeking.AppContextHolder
import rikka.nopeeking.AppExecutors
import rikka.nopeeking.AppInterceptor
import rikka.nopeeking.AppLog
import rikka.nopeeking.ClientPreferences
import rikka.nopeeking.ClientService
import rikka.nopeeking.ConfiguredOpenHelper
import rikka.nopeeking.CorePreferences
import rikka.nopeeking.DatabaseBase
import rikka.nopeeking.DatabaseConfiguration
import rikka.nopeeking.DebugFlags
import rikka.nopeeking.LazyHolder
import rikka.nopeeking.LazyHolderImpl
import rikka.nopeeking.LocaleHolder
import rikka.nopeeking.MultiInstanceInvalidationClient
import rikka.nopeeking.NativeInit
import rikka.nopeeking.OpenHelper
import rikka.nopeeking.OpenHelperCallback
import rikka.nopeeking.OpenHelperFactory
import rikka.nopeeking.PreferenceStore
import rikka.nopeeking.PreferenceWriter
import rikka.nopeeking.SchemaDelegate
import rikka.nopeeking.SecurePreferences
import rikka.nopeeking.StatePreferences
import rikka.nopeeking.database.NPDatabase
import rikka.nopeeking.database.NPDatabase_Impl

class NPApplication : Application() {

    /**
     * Builds the Retrofit client behind api. Kotlin's default lazy is synchronized, so this body
     * runs at most once. The HTTP cache sits in device-protected storage, which can be read before
     * the user unlocks the device.
     */
    private val retrofitLazy = lazy {
        val context = createDeviceProtectedStorageContext()
        val clientBuilder = OkHttpClient.Builder()
        // The cache limit is 100L * 1024 * 1024 = 104,857,600 bytes, stored in an "api" folder
        // under that context's cacheDir.
        clientBuilder.cache(Cache(File(context.cacheDir, "api"), 100L * 1024 * 1024))
        // AppInterceptor is added as an application interceptor, so it sees every call made
        // through this client.
        clientBuilder.interceptors().add(AppInterceptor(this))
        val client = clientBuilder.build()

        val builder = Retrofit.Builder()
        val callAdapterFactory = RxJava2CallAdapterFactory.create()
        Objects.requireNonNull(callAdapterFactory, "factory == null")
        // The RxJava 2 adapter lets ApiService methods return RxJava 2 types, and the Jackson
        // converter built on a new JsonMapper reads and writes the bodies.
        builder.callAdapterFactories().add(callAdapterFactory)
        val converterFactory = JacksonConverterFactory.create(JsonMapper())
        Objects.requireNonNull(converterFactory, "factory == null")
        builder.converterFactories().add(converterFactory)
        builder.baseUrl("https://service.example/")
        Objects.requireNonNull(client, "client == null")
        Objects.requireNonNull(client, "factory == null")
        // The OkHttp client becomes the call factory, so requests go through its cache and
        // interceptor.
        builder.callFactory(client)
        builder.build()
    }

    /**
     * Second Retrofit instance, read only by serviceLazy. LazyHolderImpl builds it, and the null
     * check done under the holder's lock means create() runs at most once for this holder.
     */
    private val clientRetrofitLazy = lazy {
        // the holder creates its instance only once
        val holder: LazyHolder = LazyHolderImpl(this)
        val value = synchronized(holder) {
            if (holder.instance == null) {
                holder.instance = holder.create()
            }
            holder.instance
        }
        // A null or non-Retrofit value from the holder makes this cast throw.
        value as Retrofit
    }

    private val serviceLazy = lazy {
        clientRetrofitLazy.value.create(ClientService::class.java)
    }

    private val apiLazy = lazy {
        retrofitLazy.value.create(ApiService::class.java)
    }

    /**
     * Assembles NPDatabase in three steps: it builds a configuration, finds the generated
     * implementation class by reflection, then wires in the open helper and settings. The first
     * read of database triggers it.
     */
    private val databaseLazy = lazy {
        val context = createDeviceProtectedStorageContext()
        val migrationContainer = DatabaseBase.MigrationContainer()
        val writeAheadLogging = DatabaseBase.JournalMode.WRITE_AHEAD_LOGGING
        if (context == null) {
            throw IllegalArgumentException("Cannot provide null context for the database.")
        }
        val executor = AppExecutors.ioExecutor
        // The journal mode is write-ahead logging by default. It falls back to TRUNCATE when no
        // ActivityManager is returned or when isLowRamDevice reports true.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val journalMode =
            if (activityManager != null && !DatabaseBase.JournalMode.isLowRamDevice(activityManager)) {
                writeAheadLogging
            } else {
                DatabaseBase.JournalMode.TRUNCATE
            }
        val configuration = DatabaseConfiguration(context, "no_popping.db", OpenHelperFactory(), migrationContainer,
            null, true, journalMode, executor, executor, false, false, true, null, null, null)

        // resolve the generated implementation class by name
        val packageName = NPDatabase::class.java.`package`.name
        val canonicalName = NPDatabase::class.java.canonicalName
        // Example: the package is "rikka.nopeeking.database" and the canonical name adds
        // ".NPDatabase". Stripping the package plus its dot leaves "NPDatabase", which becomes
        // "NPDatabase_Impl" and is loaded as "rikka.nopeeking.database.NPDatabase_Impl".
        val implName = (if (packageName.isNotEmpty()) canonicalName.substring(packageName.length + 1) else canonicalName)
            .replace('.', '_') + "_Impl"
        // Each reflection failure is rethrown as a RuntimeException that names NPDatabase, so a
        // missing generated class fails on first database access rather than at startup.
        val instance = try {
            Class.forName(if (packageName.isEmpty()) implName else "$packageName.$implName").newInstance()
        } catch (e: ClassNotFoundException) {
            throw RuntimeException("cannot find implementation for ${NPDatabase::class.java.canonicalName}. $implName does not exist")
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot access the constructor${NPDatabase::class.java.canonicalName}")
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to create an instance of ${NPDatabase::class.java.canonicalName}")
        }
        val db = instance as DatabaseBase

        // The callback pairs the configuration with a SchemaDelegate over the generated
        // implementation and two fixed strings. The cast fails if reflection produced some other
        // class.
        val callback = OpenHelperCallback(configuration, SchemaDelegate(db as NPDatabase_Impl, 1),
            "4d3b0899fabf3379ca12b0b7c1572f92", "4a58dd673c8c7a90dc96087c386b75c9")
        val helperContext = configuration.context
        val helperName = configuration.name
        if (helperContext == null) {
            throw IllegalArgumentException("Must set a non-null context to create the configuration.")
        }
        val openHelper = configuration.openHelperFactory.create(OpenHelper.Config(helperContext, helperName, callback))
        db.openHelper = openHelper
        // Only a helper of type ConfiguredOpenHelper is handed the full configuration.
        if (openHelper is ConfiguredOpenHelper) {
            openHelper.databaseConfiguration = configuration
        }
        // One flag drives both the open helper and the database field, so the two always agree on
        // write-ahead logging.
        val wal = configuration.journalMode == writeAheadLogging
        db.openHelper.setWriteAheadLoggingEnabled(wal)
        db.callbacks = configuration.callbacks
        db.queryExecutor = configuration.queryExecutor
        db.allowMainThreadQueries = configuration.allowMainThreadQueries
        db.writeAheadLoggingEnabled = wal
        // When the configuration enables multi-instance invalidation, a
        // MultiInstanceInvalidationClient is built from the context, the database name, the
        // invalidation tracker and that tracker's query executor.
        if (configuration.multiInstanceInvalidation) {
            val tracker = db.invalidationTracker
            MultiInstanceInvalidationClient(configuration.context, configuration.name, tracker,
                tracker.database.queryExecutor)
        }
        db as NPDatabase
    }

    /**
     * The framework calls this before onCreate. The steps below therefore set up the preference
     * stores before onCreate reads ClientPreferences.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Native setup and loading libnopopping come first, before any preference work.
        NativeInit.init()
        System.loadLibrary("nopopping")

        Log.d(AppLog.TAG, "process name: ${ActivityManagerUtils.getProcessName()}")


        // In every process except ":observer", local.xml is copied into local_state at most once.
        // The copy runs only when local.xml exists and local_state.xml does not, so later launches
        // skip it.
        if (!ActivityManagerUtils.getProcessName().endsWith(":observer")) {
            // migrate local preferences
            val context = createDeviceProtectedStorageContext()
            // Both files sit in the shared_prefs directory next to filesDir, inside
            // device-protected storage.
            val localFile = File("${context.filesDir.parent!!}${File.separator}shared_prefs${File.separator}local.xml")
            val localStateFile = File("${context.filesDir.parent!!}${File.separator}shared_prefs${File.separator}local_state.xml")
            val localData: MutableMap<String, Any?>? = if (localStateFile.exists() || !localFile.exists()) {
                null
            } else {
                // The entries are read into memory before local.xml is deleted, so they are kept
                // in localData.
                val data = context.getSharedPreferences("local", Context.MODE_PRIVATE).let {
                    SecurePreferences(it, null, true).all.toMutableMap()
                }
                localFile.delete()
                data
            }

            // The state store is assigned whether or not the copy ran, because the client block
            // below writes into it.
            StatePreferences.preferences = SecurePreferences(
                context.getSharedPreferences("local_state", Context.MODE_PRIVATE),
                null, false)

            Log.d(AppLog.TAG, localData?.keys.toString())
            if (localData != null) {
                // Each saved entry is written through PreferenceWriter.put into a single editor,
                // which is then applied once.
                StatePreferences.preferences.edit().apply {
                    for ((k, v) in localData) {
                        PreferenceWriter.put(this, k, v)
                    }
                }.apply()
            }
        }

        // The observer process opens local_state too, so the payment values moved below land in
        // the same store the other processes use.
        if (ActivityManagerUtils.getProcessName().endsWith(":observer")) {
            val context = createDeviceProtectedStorageContext()
            val raw = context.getSharedPreferences("core", Context.MODE_PRIVATE)
            // The payment values below move into the state store, which this process opens too.
            StatePreferences.preferences = SecurePreferences(
                context.getSharedPreferences("local_state", Context.MODE_PRIVATE), null, false)
            CorePreferences.preferences =
                SecurePreferences(
                    raw,
                    "core", false)

            val data = CorePreferences.preferences
            // When the marker key is false or absent, a one-time move runs. Three payment entries
            // go into the state store under new keys, the raw file is cleared, and the remaining
            // entries are rewritten through the wrapper with the marker set to true.
            if (!data.getBoolean("rkcLHvRNYvglrDhG", false)) {
                // The snapshot is taken before clear(), so the remaining entries can still be
                // written back.
                val map = raw.all.toMutableMap()
                raw.getString("payment:google:token", null)?.let {
                    StatePreferences.preferences.edit().putString("KC4A4btRM3rfeL4E", it).apply()
                    map.remove("payment:google:token")
                }
                raw.getString("payment:alipay:order_id", null)?.let {
                    StatePreferences.preferences.edit().putString("WVTflolJ4ahdrbRp", it).apply()
                    map.remove("payment:alipay:order_id")
                }
                raw.getString("payment:redeem:code", null)?.let {
                    StatePreferences.preferences.edit().putString("gll9s0Cg8TNC1LLz", it).apply()
                    map.remove("payment:redeem:code")
                }
                raw.edit().clear().apply()

                val wr = data.edit()
                for ((k, v) in map) {
                    PreferenceWriter.put(wr, k, v)
                }
                wr.putBoolean("rkcLHvRNYvglrDhG", true)
                wr.apply()
            }
            // CorePreferences.migrate runs on every observer start, after the one-time move.
            CorePreferences.migrate(this, data)
        } else {
            // Every other process uses a PreferenceStore named "rikka.nopeeking.preference" for
            // the core preferences.
            CorePreferences.preferences =
                PreferenceStore(
                    this,
                    "rikka.nopeeking.preference")
        }


        // Runs in every process and depends on StatePreferences.preferences having been set by
        // either branch above. It follows the same one-time pattern, moving client:instance_id
        // into the state store behind its own marker key.
        run {
            val context = createDeviceProtectedStorageContext()
            val raw = context.getSharedPreferences("client", Context.MODE_PRIVATE)
            val data = SecurePreferences(raw, "client", false)
            ClientPreferences.preferences = data
            if (!data.getBoolean("zJKUjZJj3UXKtOYc", false)) {
                val map = raw.all.toMutableMap()

                raw.getString("client:instance_id", null)?.let {
                    StatePreferences.preferences.edit().putString("XXRpKf5RijI3x258", it).apply()
                    map.remove("client:instance_id")
                }

                raw.edit().clear().apply()

                val wr = data.edit()
                for ((k, v) in map) {
                    PreferenceWriter.put(wr, k, v)
                }
                wr.putBoolean("zJKUjZJj3UXKtOYc", true)
                wr.apply()
            }
        }
    }

    /**
     * Only the first locale in the new list is compared. If it differs from the held locale, the
     * default locale, LocaleHolder and its context are all updated. If it is the same, nothing
     * happens.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val locale = newConfig.locales.get(0)
        if (LocaleHolder.locale != locale) {
            Locale.setDefault(locale)

            LocaleHolder.locale = locale
            LocaleHolder.context = CorePreferences.createContext()
        }
    }

    override fun onCreate() {
        super.onCreate()

        // App Center is started only when DebugFlags allows services and the user is unlocked.
        // Both preference flags default to true, so a missing key leaves crash reporting and
        // analytics on.
        if (!DebugFlags.disableServices) {
            val um = getSystemService(UserManager::class.java)

            if (um.isUserUnlocked) {
                if (!ClientPreferences.preferences.getBoolean("enable_crash_report", true)) {
                    Crashes.getInstance().成为小吃(false)
                }
                if (!ClientPreferences.preferences.getBoolean("enable_analytics", true)) {
                    Analytics.getInstance().成为小吃(false)
                }

                val services = arrayOf(Analytics::class.java, Crashes::class.java)
                val appCenter = AppCenterStarter.getInstance()
                // Starting happens under the starter's lock, with Analytics and Crashes as the
                // services.
                synchronized(appCenter) {
                    appCenter.startServices(this, "APP_CENTER_APP_SECRET", true, services)
                }
            }
        }


        // createContext builds on AppContextHolder.context, so it is set first.
        AppContextHolder.context = this
        LocaleHolder.context = CorePreferences.createContext()

        // The second argument is true only in the ":observer" process. The listener added next
        // just logs "onBinderReceived".
        ShizukuProvider.咚咚咚咚咚(this, ActivityManagerUtils.getProcessName().endsWith(":observer"))
        ShizukuProvider.g.add { Log.i(AppLog.TAG, "onBinderReceived") }
    }


    /**
     * Each accessor triggers its lazy block on first read and returns the same instance afterward.
     */
    val service: ClientService
        get() = serviceLazy.value

    val api: ApiService
        get() = apiLazy.value

    val database: NPDatabase
        get() = databaseLazy.value

    companion object {

        /**
         * Each getter casts applicationContext to NPApplication, which throws ClassCastException
         * if the application is some other class, and then reads the lazy property.
         */
        @JvmStatic
        fun getService(context: Context): ClientService {
            val app = context.applicationContext as NPApplication
            return app.service
        }

        @JvmStatic
        fun getApi(context: Context): ApiService {
            val app = context.applicationContext as NPApplication
            return app.api
        }

        @JvmStatic
        fun getDatabase(context: Context): NPDatabase {
            val app = context.applicationContext as NPApplication
            return app.database
        }
    }
}
