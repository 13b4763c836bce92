package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// The offline leads, one row per lead id; version is the schema's version.
class LeadStore(version: Int, context: Context) :
    SQLiteOpenHelper(context, "leads.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE leads (id INTEGER PRIMARY KEY, name TEXT NOT NULL, phone TEXT NOT NULL, " +
            "email TEXT, details TEXT NOT NULL, fingerprint TEXT NOT NULL)"
    )

    // The leads are a copy of the server's, so an older table is dropped and synced again.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS leads")
        onCreate(db)
    }
}
