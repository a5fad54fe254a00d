package rikka.nopeeking

import android.content.Context
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import rikka.nopeeking.app.NPApplication

/** Does the host's part of a start, as Android does from the manifest: NPApplication in [processName]. */
fun startApp(processName: String): NPApplication {
    ShadowApplication.setProcessName(processName)
    val app = NPApplication()
    val attach = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
    attach.isAccessible = true
    attach.invoke(app, RuntimeEnvironment.getApplication().baseContext)
    app.onCreate()
    return app
}
