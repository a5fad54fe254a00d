// Stand-in for App Center's crash service: it records whether it is enabled and sends nothing.
package com.microsoft.appcenter.crashes

import rikka.nopeeking.AppCenterService

class Crashes private constructor() : AppCenterService() {
    companion object {
        private val instance = Crashes()

        @JvmStatic
        fun getInstance() = instance
    }
}
