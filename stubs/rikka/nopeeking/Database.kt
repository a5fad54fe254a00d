// Stand-in for the Room-style database layer: a plain SQLiteOpenHelper with Room's identity hash check.
package rikka.nopeeking

import android.app.ActivityManager
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Routes SQLiteOpenHelper's create, open and upgrade hooks to OpenHelperCallback, which stores and
 * checks a schema identity hash.
 */
abstract class DatabaseBase {
    lateinit var openHelper: OpenHelper
    var callbacks: List<Any>? = null
    lateinit var queryExecutor: Executor
    var allowMainThreadQueries = false
    var writeAheadLoggingEnabled = false
    val invalidationTracker = InvalidationTracker(this)

    /** The schema has one version, so there are no migrations. */
    class MigrationContainer

    enum class JournalMode {
        TRUNCATE, WRITE_AHEAD_LOGGING;

        companion object {
            @JvmStatic
            fun isLowRamDevice(activityManager: ActivityManager) = activityManager.isLowRamDevice
        }
    }
}

/**
 * Empty here, unlike Room's InvalidationTracker, which observes tables and notifies observers.
 */
class InvalidationTracker(val database: DatabaseBase)

/** Not made here: the configuration passes multiInstanceInvalidation = false. */
class MultiInstanceInvalidationClient(context: Context?, name: String?, tracker: InvalidationTracker, executor: Executor)

class DatabaseConfiguration(
    val context: Context?, val name: String?, val openHelperFactory: OpenHelperFactory,
    migrationContainer: DatabaseBase.MigrationContainer, val callbacks: List<Any>?, val allowMainThreadQueries: Boolean,
    val journalMode: DatabaseBase.JournalMode, val queryExecutor: Executor, transactionExecutor: Executor,
    val multiInstanceInvalidation: Boolean, requireMigration: Boolean, allowDestructiveMigrationOnDowngrade: Boolean,
    migrationNotRequiredFrom: Set<Int>?, copyFromAssetPath: String?, copyFromFile: File?,
)

/** A helper that is handed the configuration it was made from. */
interface ConfiguredOpenHelper {
    var databaseConfiguration: DatabaseConfiguration?
}

open class OpenHelper(config: Config) :
    SQLiteOpenHelper(config.context, config.name, null, config.callback.version) {
    private val callback = config.callback

    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = callback.onUpgrade(oldVersion, newVersion)
    override fun onOpen(db: SQLiteDatabase) = callback.onOpen(db)

    class Config(val context: Context, val name: String?, val callback: OpenHelperCallback)
}

class OpenHelperFactory {
    fun create(config: OpenHelper.Config) = OpenHelper(config)
}

/** Creates the schema at [delegate]'s version and checks the identity hash on every open. */
class OpenHelperCallback(
    configuration: DatabaseConfiguration, private val delegate: SchemaDelegate,
    private val identityHash: String, private val legacyHash: String,
) {
    val version get() = delegate.version

    /**
     * Room also has the schema delegate create all tables here, but this stub makes only
     * room_master_table.
     */
    fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id, identity_hash) VALUES (42, ?)", arrayOf(identityHash))
    }

    fun onOpen(db: SQLiteDatabase) {
        val hash = DatabaseUtils.stringForQuery(db, "SELECT identity_hash FROM room_master_table WHERE id = 42", null)
        if (hash != identityHash && hash != legacyHash) {
            throw IllegalStateException("The database schema has changed but its version has not: hash $hash, expected $identityHash")
        }
    }

    /**
     * Throws whatever the configuration says, while Room first looks for migrations and can fall
     * back to destructive recreation.
     */
    fun onUpgrade(oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("A migration from $oldVersion to $newVersion is needed but none is given.")
    }
}

object AppExecutors {
    /** A small fixed pool for database work. */
    val ioExecutor: ExecutorService = Executors.newFixedThreadPool(2)
}
