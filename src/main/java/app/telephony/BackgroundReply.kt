package app.telephony

import com.gmaxmart.gmax_calling.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable

// Calls the task on its own thread and answers the result on the UI thread with its value, or with
// an error carrying the exception's message.
class BackgroundReply(
    val task: Callable<*>, val activity: MainActivity, val result: MethodChannel.Result, val kind: Int,
) : Runnable {
    override fun run() {
        val answer = try {
            val value = task.call()
            Runnable { result.success(value) }
        } catch (e: Exception) {
            Runnable { result.error("failed", e.message, null) }
        }
        activity.runOnUiThread(answer)
    }
}
