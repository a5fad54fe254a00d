package rikka.nopeeking

/** The app's schema: [version], with no table of its own. */
class SchemaDelegate(val database: DatabaseBase, val version: Int)
