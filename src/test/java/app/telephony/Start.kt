// The start: launches MainActivity under Robolectric, sets the phone's state through Robolectric's
// shadows and plays the Dart side of the three channels, printing each answer. The tests reuse the
// host's part below.
package app.telephony

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import calllog.CallLogProvider
import com.gmaxmart.gmax_calling.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = launch()
        val number = mapOf("number" to "+91 98765-43210", "since" to SINCE)
        val numbers = mapOf("numbers" to listOf("+91 98765-43210", "5550002222"), "since" to SINCE)
        for ((method, arguments) in listOf(
            "hasPhonePermission" to mapOf("name" to "phone"),
            "requestPhonePermission" to mapOf("name" to "callLog"),
            "placeCall" to mapOf("number" to "+919876543210", "slot" to 0),
            "keepScreenOn" to mapOf("on" to true),
            "callDuration" to number,
            "callDurations" to numbers,
        )) println("calls $method $arguments -> ${app.play(0, method, arguments).await()}")
        println("  started ${shadowOf(app).nextStartedActivity}")

        val lead = mapOf("id" to 1, "name" to "Asha", "phone" to "9876543210", "fingerprint" to "a")
        val other = mapOf("id" to 2, "name" to "Ravi", "phone" to "9123456780", "fingerprint" to "b")
        for (leads in listOf(listOf(lead, other), listOf(lead + ("fingerprint" to "c")))) {
            println("leads sync $leads -> ${app.play(1, "sync", mapOf("leads" to leads)).await()}")
        }
        println("leads clear -> ${app.play(1, "clear").await()}")

        println("sms sims -> ${app.play(2, "sims").await()}")
        for (text in listOf("Your visit is at 10.", "Long text. ".repeat(40))) {
            val reply = app.play(2, "send", mapOf("number" to "9876543210", "text" to text))
            val parts = app.radio(Activity.RESULT_OK)
            println("sms send of $parts parts -> ${reply.await()}, to Dart: " +
                app.flutterEngine!!.dartExecutor.binaryMessenger.sentToDart.last().second.let {
                    "${it.method} ${it.arguments}"
                })
        }
    }

    companion object {
        const val SINCE = 1_700_000_000_000L

        // The phone: the app's permissions granted, one SIM in slot 0 with its phone account, and
        // a call log; then the app as Android starts it.
        fun launch(): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.SEND_SMS)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0)
                    .setCarrierName("Carrier").setIccId("89910001").buildSubscriptionInfo())
            app.callAccount("89910001F")
            Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
            for ((number, duration, after, type) in listOf(
                listOf("5550002222", 61, -60000, CallLog.Calls.OUTGOING_TYPE),
                listOf("5550002222", 30, 1000, CallLog.Calls.INCOMING_TYPE),
                listOf("098765 43210", 42, 2000, CallLog.Calls.OUTGOING_TYPE),
                listOf("9876543210", 7, 3000, CallLog.Calls.OUTGOING_TYPE),
            )) app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number as String)
                put(CallLog.Calls.DURATION, duration as Int)
                put(CallLog.Calls.DATE, SINCE + after as Int)
                put(CallLog.Calls.TYPE, type as Int)
            })
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        // Registers a phone account that can place calls, named by its id.
        fun Context.callAccount(id: String) = getSystemService(TelecomManager::class.java)
            .registerPhoneAccount(PhoneAccount.builder(PhoneAccountHandle(
                ComponentName(this, MainActivity::class.java), id), id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())

        // Plays a Dart call on channel 0 (calls), 1 (leads) or 2 (SMS).
        fun MainActivity.play(channel: Int, method: String, arguments: Any? = null) = Reply().also {
            flutterEngine!!.dartExecutor.binaryMessenger
                .send(MainActivity.CHANNELS[channel], MethodCall(method, arguments), it)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Plays the radio for the last text sent: each part's sent report comes back with the code,
        // then its delivery report. Answers how many parts there were.
        fun MainActivity.radio(code: Int): Int {
            val sms = shadowOf(getSystemService(SmsManager::class.java))
            val one = sms.lastSentTextMessageParams
            val many = sms.lastSentMultipartTextMessageParams
            sms.clearLastSentTextMessageParams()
            sms.clearLastSentMultipartTextMessageParams()
            val sent = if (one != null) listOf(one.sentIntent) else many.sentIntents
            sent.forEach { it.send(this, code, null) }
            (if (one != null) listOf(one.deliveryIntent) else many.deliveryIntents)
                .forEach { it.send(this, Activity.RESULT_OK, null) }
            shadowOf(Looper.getMainLooper()).idle()
            return sent.size
        }
    }
}

// The Dart side of one call: it keeps every answer, so that a second answer shows.
class Reply : MethodChannel.Result {
    val answers = ArrayList<Any?>()

    override fun success(result: Any?) {
        answers.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers.add("$errorCode: $errorMessage")
    }

    override fun notImplemented() {
        answers.add("not implemented")
    }

    // Runs the main looper until the answer has come, also from a background thread.
    fun await(): Any? {
        for (i in 0 until 500) {
            if (answers.isNotEmpty()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answers.single()
    }
}

// The host's SMS service, which Robolectric lacks: splits a text into parts of 153 characters when
// it does not fit one of 160. Robolectric's SmsManager shadow records what is sent.
@Implements(SmsManager::class)
class ShadowSms : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String) = ArrayList(if (text.length <= 160) listOf(text) else text.chunked(153))
}
