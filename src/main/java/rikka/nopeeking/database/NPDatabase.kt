package rikka.nopeeking.database

import rikka.nopeeking.DatabaseBase

abstract class NPDatabase : DatabaseBase()

/** The implementation that NPApplication resolves by name. */
class NPDatabase_Impl : NPDatabase()
