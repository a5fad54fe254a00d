// Stand-in for App Center's analytics service: it records whether it is enabled and sends nothing.
package com.microsoft.appcenter.analytics

import rikka.nopeeking.AppCenterService

class Analytics private constructor() : AppCenterService() {
    companion object {
        private val instance = Analytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
