/*
 * Checks the Room database that NPApplication opens: its file lies in device-protected storage,
 * and write-ahead logging is on except on low-RAM devices. In the identity-hash check, the current
 * hash and one other stored hash both open, and any other hash throws.
 */
package rikka.nopeeking

import android.app.ActivityManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.nopeeking.app.NPApplication

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = RuntimeEnvironment.getApplication() as NPApplication
    private val path = app.createDeviceProtectedStorageContext().getDatabasePath("no_popping.db").path

    private fun setHash(hash: String) {
        // Rewrites the stored hash directly with SQLite, outside the app's helper, so the next
        // open has to check it.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE room_master_table SET identity_hash = ?", arrayOf(hash))
        }
    }

    @Test
    fun createsInDeviceStorageReopensAndChecksTheIdentityHash() {
        val db = NPApplication.getDatabase(app).openHelper.writableDatabase
        assertEquals(path, db.path)
        assertTrue(db.isWriteAheadLoggingEnabled)
        assertEquals("4d3b0899fabf3379ca12b0b7c1572f92",
            DatabaseUtils.stringForQuery(db, "SELECT identity_hash FROM room_master_table", null))
        db.close()

        setHash("4a58dd673c8c7a90dc96087c386b75c9")
        // startApp makes a new NPApplication, so the database is opened afresh and its hash
        // checked again.
        startApp(app.packageName).database.openHelper.writableDatabase.close()
        setHash("0123456789abcdef0123456789abcdef")
        assertThrows(IllegalStateException::class.java) { startApp(app.packageName).database.openHelper.writableDatabase }
    }

    @Test
    fun lowRamDeviceTruncatesTheJournal() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        // A low-RAM device gets no write-ahead logging.
        assertFalse(NPApplication.getDatabase(app).openHelper.writableDatabase.isWriteAheadLoggingEnabled)
    }
}
