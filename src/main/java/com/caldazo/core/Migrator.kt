package com.caldazo.core

/**
 * A minimal, GRDB-style migrator: schema versions are named, ordered, run exactly once,
 * each in its own transaction, and tracked in the database's own `grdb_migrations` table
 * rather than by a version number.
 */
class Migrator {
    private val migrations = mutableListOf<Pair<String, (Db) -> Unit>>()

    /**
     * Registers a named migration. Order matters and is the registration order.
     * Re-registering a name fails fast rather than silently no-oping.
     */
    fun registerMigration(name: String, block: (Db) -> Unit) {
        require(migrations.none { it.first == name }) {
            "migration '$name' is already registered"
        }
        migrations.add(name to block)
    }

    /**
     * Applies all not-yet-applied migrations in registration order, each inside its own
     * transaction with foreign keys turned off on the connection. If [upTo] is given, stops
     * after that migration (inclusive).
     */
    fun migrate(db: Db, upTo: String? = null) {
        if (upTo != null) {
            require(migrations.any { it.first == upTo }) {
                "undefined migration: $upTo"
            }
        }

        db.execute("CREATE TABLE IF NOT EXISTS grdb_migrations (identifier TEXT NOT NULL PRIMARY KEY)")
        val appliedIdentifiers = db.query(
            "SELECT identifier FROM grdb_migrations",
        ) { it.string(0) }.toSet()

        for ((name, migration) in migrations) {
            if (name in appliedIdentifiers) {
                // An already-applied upTo still ends the run, so later migrations stay pending.
                if (name == upTo) break
                continue
            }
            db.withForeignKeysOff {
                db.transaction {
                    migration(it)
                    // With enforcement off, violations are found only by this check; it throws
                    // before the identifier is inserted, so the migration is not recorded as
                    // applied.
                    val violations = it.query("PRAGMA foreign_key_check") { row ->
                        row.string(0)
                    }
                    check(violations.isEmpty()) {
                        "migration $name left foreign key violations in: ${violations.distinct()}"
                    }
                    // Recorded in the same transaction as the schema changes.
                    it.execute(
                        "INSERT INTO grdb_migrations (identifier) VALUES (?)",
                        name,
                    )
                }
            }
            if (name == upTo) break
        }
    }
}
