// Stand-in for the Shizuku service's client: no Shizuku server runs here, so no binder is delivered.
package moe.shizuku.api

import android.content.Context

object ShizukuProvider {
    /** Listeners told when the Shizuku binder is received. */
    @JvmField
    val g = mutableListOf<OnBinderReceivedListener>()

    var context: Context? = null
        private set
    var isProviderProcess = false
        private set

    /** Sets up the provider for [context]. */
    @JvmStatic
    fun 咚咚咚咚咚(context: Context, isProviderProcess: Boolean) {
        this.context = context
        this.isProviderProcess = isProviderProcess
    }

    fun interface OnBinderReceivedListener {
        fun onBinderReceived()
    }
}
