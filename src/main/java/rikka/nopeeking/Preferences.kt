package rikka.nopeeking

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

object StatePreferences {
    lateinit var preferences: SharedPreferences
}

object ClientPreferences {
    lateinit var preferences: SharedPreferences
}

object CorePreferences {
    lateinit var preferences: SharedPreferences

    /** Moves the values left in the app's default preferences into the core store. */
    @JvmStatic
    fun migrate(context: Context, preferences: SharedPreferences) {
        val old = PreferenceManager.getDefaultSharedPreferences(context)
        val values = old.all
        if (values.isEmpty()) return
        val editor = preferences.edit()
        for ((k, v) in values) {
            PreferenceWriter.put(editor, k, v)
        }
        editor.apply()
        old.edit().clear().apply()
    }

    /** A context in the user's chosen language, or in [LocaleHolder.locale] when none is chosen. */
    @JvmStatic
    fun createContext(): Context {
        val tag = preferences.getString("language", null)
        val locale = if (tag.isNullOrEmpty()) LocaleHolder.locale else Locale.forLanguageTag(tag)
        val context = AppContextHolder.context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}

/** Wraps a store whose values are kept from a reader; reads and writes pass to [preferences]. */
class SecurePreferences(preferences: SharedPreferences, name: String?, flag: Boolean) :
    SharedPreferences by preferences

object PreferenceWriter {
    /** Puts one value of any type that [SharedPreferences.getAll] returns. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun put(editor: SharedPreferences.Editor, key: String, value: Any?) {
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
        }
    }
}
