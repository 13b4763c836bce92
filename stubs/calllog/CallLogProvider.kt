// Stand-in for Android's call log provider, which Robolectric lacks: an SQLite table of calls
// (number, duration, date, type) that answers CallLog.Calls.CONTENT_URI.
package calllog

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CallLogProvider : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE calls (number TEXT, duration INTEGER, date INTEGER, type INTEGER)")
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?,
    ) = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * Answers the URI it was given, where Android's call log provider answers a URI naming the new
     * row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        db.insert("calls", null, values)
        return uri
    }

    override fun getType(uri: Uri): String? = null

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?,
    ) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
