/*
 * Starts NPApplication again in the main or the :observer process through startApp and checks what
 * each start leaves. In the main process, legacy stores move into StatePreferences once and App
 * Center starts with the analytics opt-out honoured. In the :observer process, the core token
 * moves and default preferences are migrated. The tests also check the main process's
 * PreferenceStore and locale handling on configuration changes.
 */
package rikka.nopeeking

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.preference.PreferenceManager
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rikka.nopeeking.app.NPApplication

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as NPApplication
    private val storage = app.createDeviceProtectedStorageContext()
    private val started get() = AppCenterStarter.getInstance().started

    /**
     * Opens a store in the same device-protected directory the app reads.
     */
    private fun store(name: String) = storage.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun mainProcessMovesLegacyStoresOnceAndStartsServices() {
        store("local").edit().putString("theme", "dark").commit()
        // the runner's own start has set the flag already
        store("client").edit().clear().putString("client:instance_id", "id-1").putBoolean("enable_analytics", false).commit()
        // Services from earlier starts stay in the shared list, so only entries added after this
        // size count.
        val before = started.size

        startApp(app.packageName)
        assertFalse(File(storage.filesDir.parent, "shared_prefs/local.xml").exists())
        assertEquals("dark", StatePreferences.preferences.getString("theme", null))
        // The client id ends up under the state store's own key name.
        assertEquals("id-1", StatePreferences.preferences.getString("XXRpKf5RijI3x258", null))
        assertFalse(store("client").contains("client:instance_id"))
        // Exactly Analytics then Crashes were started, in that order.
        assertEquals(listOf(Analytics::class.java, Crashes::class.java), started.drop(before))
        // enable_analytics false leaves Analytics disabled while Crashes stays enabled.
        assertFalse(Analytics.getInstance().enabled)
        assertTrue(Crashes.getInstance().enabled)

        store("client").edit().putString("client:instance_id", "id-2").commit()
        startApp(app.packageName)
        // A second start ignores the new legacy value: the move runs once.
        assertEquals("id-1", StatePreferences.preferences.getString("XXRpKf5RijI3x258", null))
    }

    @Test
    fun disabledServicesStartNothing() {
        val before = started.size
        DebugFlags.disableServices = true
        try {
            startApp(app.packageName)
        } finally {
            // The flag is a JVM-wide field, so it is reset even when the start throws, leaving
            // later tests unaffected.
            DebugFlags.disableServices = false
        }
        assertEquals(before, started.size)
    }

    @Test
    fun observerProcessMovesCoreStoreOnceAndMigratesDefaults() {
        val core = store("core")
        core.edit().putString("payment:google:token", "token-1").putInt("count", 3).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "fr").commit()

        // a new :observer process has no state store open yet
        StatePreferences::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
        startApp(app.packageName + ":observer")
        assertEquals("token-1", StatePreferences.preferences.getString("KC4A4btRM3rfeL4E", null))
        assertFalse(core.contains("payment:google:token"))
        // Only the token key leaves the core store; other entries stay.
        assertEquals(3, core.getInt("count", 0))
        assertEquals("fr", core.getString("language", null))
        // migrate copied language into the core store, then cleared the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).all.isEmpty())
        // The locale context follows the migrated language, fr, rather than LocaleHolder.locale.
        assertEquals(Locale.FRENCH, LocaleHolder.context.resources.configuration.locales[0])

        core.edit().putString("payment:google:token", "token-2").commit()
        startApp(app.packageName + ":observer")
        assertEquals("token-1", StatePreferences.preferences.getString("KC4A4btRM3rfeL4E", null))
    }

    @Test
    fun mainProcessReadsAndEditsTheObserversCoreStore() {
        store("core").edit().putString("language", "de").commit()
        // In the main process the core store is reached through the provider, not opened directly.
        assertTrue(CorePreferences.preferences is PreferenceStore)
        assertEquals("de", CorePreferences.preferences.getString("language", null))
        CorePreferences.preferences.edit().putInt("count", 4).remove("language").apply()
        // PreferenceStore's apply waits for the provider call, so the raw store already shows the
        // change.
        assertEquals(4, store("core").getInt("count", 0))
        assertFalse(store("core").contains("language"))
    }

    @Test
    fun onlyANewFirstLocaleResetsTheLocale() {
        val configuration = Configuration(app.resources.configuration)
        configuration.setLocales(LocaleList(Locale.JAPAN, Locale.US))
        app.onConfigurationChanged(configuration)
        // The first locale of the list becomes the app's locale and the JVM default.
        assertEquals(Locale.JAPAN, LocaleHolder.locale)
        assertEquals(Locale.JAPAN, Locale.getDefault())
        val context = LocaleHolder.context
        assertEquals(Locale.JAPAN, context.resources.configuration.locales[0])

        configuration.setLocales(LocaleList(Locale.JAPAN, Locale.FRANCE))
        app.onConfigurationChanged(configuration)
        // Changing only the second locale keeps the same context object, so it is not rebuilt.
        assertSame(context, LocaleHolder.context)
    }
}
