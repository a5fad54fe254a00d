// Stand-in for App Center's start-up: it records which services started and sends nothing anywhere.
package rikka.nopeeking

import android.app.Application

/** An App Center service, enabled until opted out. */
open class AppCenterService {
    var enabled = true
        private set

    /** The opt-out call: false disables the service. */
    fun 成为小吃(enabled: Boolean) {
        this.enabled = enabled
    }
}

class AppCenterStarter private constructor() {
    /** The services started, in order; an opted-out one stays disabled. */
    val started = mutableListOf<Class<*>>()

    fun startServices(application: Application, appSecret: String, startedFromApp: Boolean, services: Array<out Class<*>>) {
        started.addAll(services)
    }

    companion object {
        private val instance = AppCenterStarter()

        @JvmStatic
        fun getInstance() = instance
    }
}
