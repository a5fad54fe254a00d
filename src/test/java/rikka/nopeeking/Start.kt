package rikka.nopeeking

import moe.shizuku.api.ShizukuProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: `mvn -q test -Dtest=Start`. Robolectric creates the app from the manifest in the main
 * process, and creates the :observer process's provider on the first call to it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        report()
        startApp(RuntimeEnvironment.getApplication().packageName + ":observer")
        report()
    }

    private fun report() {
        println("process name: ${ActivityManagerUtils.getProcessName()}")
        println("CorePreferences uses: ${CorePreferences.preferences.javaClass.simpleName}")
        println("App Center services started so far: ${AppCenterStarter.getInstance().started.map { it.simpleName }}")
        println("Shizuku binder listeners: ${ShizukuProvider.g.size}")
    }
}
