package tasks

import android.content.BroadcastReceiver
import com.gmaxmart.gmax_calling.MainActivity

// Kind 5 stops waiting for a text's delivery reports.
class SmsTimeoutTask(val kind: Int, val activity: MainActivity, val delivery: BroadcastReceiver) :
    Runnable {
    override fun run() = activity.drop(delivery)
}
