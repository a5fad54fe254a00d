// Stand-in for AndroidX's lifecycle types and live data, served only as AARs.
package rikka.nopeeking

import android.os.Handler
import android.os.Looper

interface Lifecycle {
    enum class Event { ON_CREATE, ON_DESTROY }
}

interface LifecycleObserver

interface LifecycleOwner

interface LifecycleEventObserver : LifecycleObserver {
    fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event)
}

/** Marks a method to be called on [value]. */
@Target(AnnotationTarget.FUNCTION)
annotation class OnLifecycleEvent(val value: Lifecycle.Event)

/** Holds the last value published. */
open class LiveDataHolder<T> {
    var value: T? = null

    /** Publishes [value] on the main thread. */
    fun postValue(value: T?) {
        Handler(Looper.getMainLooper()).post { this.value = value }
    }
}
