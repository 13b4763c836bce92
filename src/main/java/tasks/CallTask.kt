package tasks

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.provider.CallLog
import app.telephony.Lead
import app.telephony.PhoneNumbers
import com.gmaxmart.gmax_calling.MainActivity
import io.flutter.plugin.common.MethodCall
import storage.LeadStore
import java.util.concurrent.Callable

// Kind 2 answers callDurations (target: the activity, input: the MethodCall); kind 3 syncs the
// offline leads (target: the LeadStore, input: the list of Lead).
class CallTask(val kind: Int, val target: Any, val input: Any) : Callable<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any = when (kind) {
        2 -> durations(target as MainActivity, input as MethodCall)
        else -> sync(target as LeadStore, input as List<Lead>)
    }

    // Each number's first outgoing call since the cutoff, by the rules of callDuration, from one
    // query of the call log.
    private fun durations(activity: MainActivity, call: MethodCall): Map<String, Int?> {
        val numbers = call.argument<List<String>>("numbers") ?: emptyList()
        val since = call.argument<Number>("since")?.toLong() ?: 0L
        val key = { number: String? -> PhoneNumbers.key((number ?: "").filter { it.isDigit() }) }
        val first = HashMap<String, Int>()
        if (activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                activity.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION),
                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.TYPE} NOT IN (" + listOf(
                        CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE,
                        CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.REJECTED_TYPE,
                        CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
                    ).joinToString() + ")",
                    arrayOf((since - 5000).toString()),
                    "${CallLog.Calls.DATE} ASC"
                )?.use { c ->
                    while (c.moveToNext()) {
                        val rowKey = key(c.getString(0))
                        if (rowKey.isNotEmpty()) first.putIfAbsent(rowKey, c.getLong(1).toInt())
                    }
                }
            } catch (e: SecurityException) {
                // Call log permission not granted: every answer is null.
            }
        }
        return numbers.associateWith { first[key(it)] }
    }

    // Makes the store hold exactly the given leads in one transaction, writing only new or changed
    // ones, and answers how many were written.
    private fun sync(store: LeadStore, leads: List<Lead>): Int = store.writableDatabase.use { db ->
        db.beginTransaction()
        try {
            val stored = HashMap<Long, String>()
            db.query("leads", arrayOf("id", "fingerprint"), null, null, null, null, null).use { c ->
                while (c.moveToNext()) stored[c.getLong(0)] = c.getString(1)
            }
            val changed = leads.filter { stored[it.id] != it.fingerprint }
            for (lead in changed) {
                val row = ContentValues()
                row.put("id", lead.id)
                row.put("name", lead.name)
                row.put("phone", lead.phone)
                row.put("email", lead.email)
                row.put("details", lead.details)
                row.put("fingerprint", lead.fingerprint)
                db.insertWithOnConflict("leads", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
            for (id in stored.keys - leads.map { it.id }.toSet()) {
                db.delete("leads", "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
            changed.size
        } finally {
            db.endTransaction()
        }
    }
}
