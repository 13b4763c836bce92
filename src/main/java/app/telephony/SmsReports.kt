package app.telephony

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gmaxmart.gmax_calling.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Counts the sent reports of a text's parts and answers once: an error for the first failed part,
// else success when every part was sent.
class SentReceiver(
    val activity: MainActivity, val open: AtomicInteger, val total: Int, val id: String,
    val answered: AtomicBoolean, val result: MethodChannel.Result,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (resultCode != Activity.RESULT_OK) {
            MainActivity.answer(answered, result, mapOf("sent" to false, "error" to
                "The phone could not send the text (error code $resultCode)."))
        } else if (open.incrementAndGet() == total) {
            MainActivity.answer(answered, result, mapOf("sent" to true, "id" to id))
        } else {
            return
        }
        activity.drop(this)
    }
}

// Counts a text's delivery reports and tells the Dart side once every part has been delivered.
class DeliveryReceiver(
    val activity: MainActivity, val id: String, val delivered: AtomicInteger, val total: Int,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (delivered.incrementAndGet() == total) {
            activity.smsChannel.invokeMethod("delivered", id)
            activity.drop(this)
        }
    }
}

// Answers that the text was not sent when no answer has come yet, and stops waiting for reports.
class SentTimeout(
    val activity: MainActivity, val sent: SentReceiver, val answered: AtomicBoolean,
    val result: MethodChannel.Result, val kind: Int,
) : Runnable {
    override fun run() {
        MainActivity.answer(answered, result, mapOf("sent" to false, "error" to
            "No report came from the phone within 30 seconds."))
        activity.drop(sent)
    }
}
