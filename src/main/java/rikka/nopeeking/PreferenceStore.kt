/*
 * Lets a process use a SharedPreferences whose data another process owns. PreferenceStore sends
 * each read as a ContentResolver.call with method "get" and each editor commit as one with method
 * "edit". PreferenceProvider answers both against a SecurePreferences over the "core" file in
 * device-protected storage. A "get" carries a key, or null for all entries, and returns a Bundle
 * of Serializable values; an "edit" carries a "changes" map and a "clear" flag.
 */
package rikka.nopeeking

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.io.Serializable

/**
 * The main process's view of the core store, which the :observer process owns: reads and edits
 * go through [PreferenceProvider] at [authority].
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class PreferenceStore(context: Context, private val authority: String) : SharedPreferences {
    private val resolver = context.contentResolver

    /** The stored values, or only [key]'s. */
    private fun read(key: String?): Map<String, Any?> {
        // The !! throws NullPointerException if the call yields no Bundle.
        val bundle = resolver.call(authority, "get", key, null)!!
        return bundle.keySet().associateWith { bundle.get(it) }
    }

    /**
     * An absent key gives defValue: getInt("count", 0) returns 0 with nothing stored and 3 with 3
     * stored. The cast is unchecked, so a stored value of another type fails with
     * ClassCastException in the typed getter that receives it.
     */
    private fun <T> get(key: String, defValue: T): T = read(key)[key] as T? ?: defValue

    /**
     * The map is a fresh copy built from the Bundle, so changing it writes nothing back.
     */
    override fun getAll(): MutableMap<String, *> = read(null).toMutableMap()
    override fun getString(key: String, defValue: String?): String? = get(key, defValue)
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = get(key, defValues)
    override fun getInt(key: String, defValue: Int): Int = get(key, defValue)
    override fun getLong(key: String, defValue: Long): Long = get(key, defValue)
    override fun getFloat(key: String, defValue: Float): Float = get(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean): Boolean = get(key, defValue)
    override fun contains(key: String): Boolean = key in read(key)
    override fun edit(): SharedPreferences.Editor = Editor()
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}

    private inner class Editor : SharedPreferences.Editor {
        /** A null value removes the key. */
        private val changes = HashMap<String, Any?>()
        /**
         * The provider clears before it applies the changes, so puts made in the same edit survive
         * a clear, as with SharedPreferences.
         */
        private var clear = false

        private fun put(key: String, value: Any?) = also { changes[key] = value }

        override fun putString(key: String, value: String?) = put(key, value)
        /**
         * Copying into a HashSet gives a Serializable value for the Bundle, and later changes to
         * the caller's set don't reach the edit.
         */
        override fun putStringSet(key: String, values: MutableSet<String>?) = put(key, values?.let(::HashSet))
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        override fun remove(key: String) = put(key, null)
        override fun clear() = also { clear = true }

        /**
         * The map and flag travel in one call and are not reset after it, so committing this
         * editor again resends them.
         */
        override fun commit(): Boolean {
            val extras = Bundle()
            extras.putSerializable("changes", changes)
            extras.putBoolean("clear", clear)
            resolver.call(authority, "edit", null, extras)
            return true
        }

        override fun apply() {
            // apply waits for the cross-process call just as commit does, unlike
            // SharedPreferences.apply, which returns before writing to disk.
            commit()
        }
    }
}

/** Serves the core store, in the :observer process, to [PreferenceStore]. */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class PreferenceProvider : ContentProvider() {
    /**
     * Opened on the first call, not in onCreate; device-protected storage can be read before the
     * user first unlocks the device.
     */
    private val preferences by lazy {
        val raw = context!!.createDeviceProtectedStorageContext().getSharedPreferences("core", Context.MODE_PRIVATE)
        SecurePreferences(raw, "core", false)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val result = Bundle()
        if (method == "get") {
            for ((k, v) in preferences.all) {
                if (arg == null || arg == k) result.putSerializable(k, v as Serializable?)
            }
        } else if (method == "edit") {
            val editor = preferences.edit()
            if (extras!!.getBoolean("clear")) editor.clear()
            for ((k, v) in extras.getSerializable("changes") as Map<String, Any?>) {
                // PreferenceWriter picks the put by runtime type; a value of any other type
                // matches no branch and is dropped.
                if (v == null) editor.remove(k) else PreferenceWriter.put(editor, k, v)
            }
            // apply updates the in-memory store at once, so the next "get" already sees the
            // change, while the disk write happens later.
            editor.apply()
        }
        return result
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
