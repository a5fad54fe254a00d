// Stand-in for the locale list wrappers: they hand on to Android's LocaleList.
package rikka.nopeeking

import android.os.LocaleList
import java.util.Locale

class PlatformLocaleList(private val locales: LocaleList) {
    fun get(index: Int): Locale = locales.get(index)
}

class LocaleWrapper(val impl: PlatformLocaleList)
