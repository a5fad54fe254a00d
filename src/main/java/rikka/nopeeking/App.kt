package rikka.nopeeking

import android.app.Application
import android.content.Context
import java.util.Locale

object AppLog {
    const val TAG = "NPApp"
}

object ActivityManagerUtils {
    /** The current process's name. */
    @JvmStatic
    fun getProcessName(): String = Application.getProcessName()
}

/** The step before the native library is loaded. */
object NativeInit {
    @JvmStatic
    fun init() {
    }
}

object DebugFlags {
    /** Set to keep App Center from starting. */
    @JvmField
    var disableServices = false
}

object AppContextHolder {
    lateinit var context: Context
}

object LocaleHolder {
    var locale: Locale = Locale.getDefault()
    lateinit var context: Context
}
