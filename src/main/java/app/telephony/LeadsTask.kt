package app.telephony

import storage.LeadStore
import java.util.concurrent.Callable

// Kind 0 deletes every stored lead and answers how many it deleted.
class LeadsTask(val kind: Int, val store: LeadStore) : Callable<Int> {
    override fun call() = store.writableDatabase.use { it.delete("leads", null, null) }
}
