/*
 * Plays the three channels as the Dart side would: each test sends a method call through play and
 * waits on its Reply. Launch rebuilds the phone from Start.launch before each test, and deny or
 * the shadows change it from there. Permission answers come through dialog, and call durations
 * rest on the calls Start logs. Leads are read back through stored, and SMS reports come from
 * radio or are left to time out by advancing the main looper's clock.
 */
package app.telephony

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.WindowManager
import app.telephony.Start.Companion.SINCE
import app.telephony.Start.Companion.callAccount
import app.telephony.Start.Companion.play
import app.telephony.Start.Companion.radio
import com.gmaxmart.gmax_calling.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TelephonyHandlerTest {
    private lateinit var app: MainActivity

    @Before
    fun launch() {
        // Start.launch grants all four permissions and puts one SIM, ICCID 89910001, in slot 0
        // with a matching call account.
        app = Start.launch()
    }

    private fun deny(vararg permissions: String) =
        shadowOf(app.application).denyPermissions(*permissions)

    /**
     * Returns the Reply unawaited, so a request can stay open while the dialog is answered.
     */
    private fun request(name: String) = app.play(0, "requestPhonePermission", mapOf("name" to name))

    private fun call(number: String, slot: Int?) =
        app.play(0, "placeCall", mapOf("number" to number, "slot" to slot)).await()

    // The user answers the last permission dialog, and Android hands the answer to the activity.
    private fun dialog(answer: Int) = shadowOf(app).lastRequestedPermission.let {
        // Activity.dispatchActivityResult treats this prefix as a permission result and passes the
        // names and results in the extras to onRequestPermissionsResult. The request code comes
        // from the last request, so the 7301 check passes, and every requested permission gets the
        // same answer.
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", it.requestCode,
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                it.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                IntArray(it.requestedPermissions.size) { answer }))
    }

    @Test
    fun hasPhonePermission() {
        val has = { name: String -> app.play(0, "hasPhonePermission", mapOf("name" to name)).await() }
        assertEquals(true, has("phone"))
        // An unknown name answers false. Below, "phone" needs both CALL_PHONE and
        // READ_PHONE_STATE, so denying one of them gives false.
        assertEquals(false, has("camera"))
        deny(READ_PHONE_STATE)
        assertEquals(false, has("phone"))
    }

    @Test
    fun requestPhonePermission() {
        assertEquals("granted", request("phone").await())
        assertEquals("denied", request("camera").await())
        deny(READ_CALL_LOG)
        val asked = request("callLog")
        // The callLog request waits in pendingPermission, so this second one answers "busy" and
        // the first stays open.
        assertEquals("busy", request("callLog").await())
        dialog(PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", asked.await())
    }

    // A refusal is "blocked" only when the rationale flag was unset both before and after asking.
    @Test
    fun refusedPermission() {
        deny(READ_CALL_LOG)
        for ((before, after, answer) in listOf(
            Triple(false, false, "blocked"), Triple(true, false, "denied"), Triple(false, true, "denied"),
        )) {
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CALL_LOG, before)
            val asked = request("callLog")
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CALL_LOG, after)
            // Answering clears pendingPermission, so the next round is not "busy"; the flag set
            // between asking and answering is the one read afterwards.
            dialog(PackageManager.PERMISSION_DENIED)
            assertEquals(answer, asked.await())
        }
    }

    @Test
    fun placeCall() {
        assertEquals(true, call("+919876543210", 0))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, started.action)
        assertEquals("+919876543210", started.data!!.schemeSpecificPart)
        // The account "89910001F" matches slot 0 because its id begins with the SIM's ICCID
        // 89910001.
        assertEquals("89910001F", started.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
            PhoneAccountHandle::class.java)!!.id)
        assertEquals(true, call("9876543210", null))
        assertNull(shadowOf(app).nextStartedActivity.extras)
    }

    @Test
    fun placeCallRefused() {
        assertEquals(false, call("12345", null))
        // No SIM is in slot 1; none of these refusals starts an activity.
        assertEquals(false, call("9876543210", 1))
        deny(READ_PHONE_STATE)
        assertEquals(false, call("9876543210", 0))
        deny(CALL_PHONE)
        assertEquals(false, call("9876543210", null))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // A SIM whose ICCID begins no account finds the account named by its subscription id.
    @Test
    fun placeCallBySubscriptionId() {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(1).buildSubscriptionInfo())
        assertEquals(false, call("9876543210", 1))
        app.callAccount("9")
        assertEquals(true, call("9876543210", 1))
    }

    @Test
    fun keepScreenOn() {
        val flag = { app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        app.play(0, "keepScreenOn", mapOf("on" to true)).await()
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flag())
        app.play(0, "keepScreenOn", mapOf("on" to false)).await()
        assertEquals(0, flag())
    }

    // "+91 98765-43210" matches "098765 43210"; 5550002222 has only an incoming call since.
    @Test
    fun callDuration() {
        val duration = { number: String ->
            app.play(0, "callDuration", mapOf("number" to number, "since" to SINCE)).await()
        }
        // The first outgoing call since the cutoff wins in date order: 42 seconds at SINCE+2000,
        // not 7 at SINCE+3000, both keyed 9876543210.
        assertEquals(42, duration("+91 98765-43210"))
        assertNull(duration("5550002222"))
        assertNull(duration("-"))
        deny(READ_CALL_LOG)
        assertNull(duration("+91 98765-43210"))
    }

    @Test
    fun callDurations() {
        val numbers = listOf("+91 98765-43210", "5550002222", "-")
        val arguments = mapOf("numbers" to numbers, "since" to SINCE)
        val durations = { app.play(0, "callDurations", arguments).await() }
        // In CallTask.durations, the outgoing call to 5550002222 at SINCE-60000 predates the
        // cutoff SINCE-5000, and its later call is incoming, so it maps to null. "-" has no
        // digits, and an empty key matches no row.
        assertEquals(mapOf("+91 98765-43210" to 42, "5550002222" to null, "-" to null), durations())
        deny(READ_CALL_LOG)
        assertEquals(numbers.associateWith { null }, durations())
    }

    private fun sync(vararg leads: Map<String, Any>) =
        app.play(1, "sync", mapOf("leads" to leads.toList())).await()

    /**
     * Version 2 matters: if it were above the file's version, LeadStore.onUpgrade would drop the
     * leads table before this query.
     */
    private fun stored() = storage.LeadStore(2, app).readableDatabase.use { db ->
        db.rawQuery("SELECT id, fingerprint FROM leads", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toMap()
        }
    }

    // A lead without a phone is dropped, an unchanged one not written again, a missing one deleted.
    @Test
    fun syncLeads() {
        val asha = mapOf("id" to 1, "name" to "Asha", "phone" to "9876543210", "fingerprint" to "a")
        val ravi = mapOf("id" to 2, "name" to "Ravi", "phone" to "9123456780", "fingerprint" to "b")
        assertEquals(2, sync(asha, ravi, mapOf("id" to 3, "name" to "Mira")))
        // In CallTask.sync the stored fingerprints are 1:a and 2:b, so only Ravi's new "c" is
        // written. The next call writes nothing and deletes Asha, leaving 2:c.
        assertEquals(1, sync(asha, ravi + ("fingerprint" to "c")))
        assertEquals(0, sync(ravi + ("fingerprint" to "c")))
        assertEquals(mapOf(2L to "c"), stored())
    }

    @Test
    fun clearLeads() {
        sync(mapOf("id" to 1, "name" to "Asha", "phone" to "9876543210"),
            mapOf("id" to 2, "name" to "Ravi", "phone" to "9123456780"))
        // These leads carry no fingerprint, yet clear deletes two rows, so a missing fingerprint
        // does not drop a lead as a missing phone does.
        assertEquals(2, app.play(1, "clear").await())
        assertEquals(emptyMap<Long, String>(), stored())
    }

    @Test
    fun sims() {
        val sims = listOf(mapOf("slot" to 0, "label" to "SIM 1: Carrier"))
        // Slot 0 is labelled "SIM 1" with the carrier name from Start.launch; without
        // READ_PHONE_STATE the list is empty.
        assertEquals(sims, app.play(2, "sims").await())
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setReadPhoneStatePermission(false)
        assertEquals(emptyList<Any>(), app.play(2, "sims").await())
    }

    private fun send(text: String, slot: Int? = null) =
        app.play(2, "send", mapOf("number" to "9876543210", "text" to text, "slot" to slot))

    @Test
    fun send() {
        val reply = send("Long text. ".repeat(40))
        // 440 characters exceed 160, so ShadowSms splits them into 153, 153 and 134: three sent
        // and three delivery reports.
        assertEquals(3, app.radio(Activity.RESULT_OK))
        val answer = reply.await() as Map<*, *>
        assertEquals(true, answer["sent"])
        val told = app.flutterEngine!!.dartExecutor.binaryMessenger.sentToDart.single().second
        assertEquals("delivered" to answer["id"], told.method to told.arguments)
        assertTrue(app.receivers.isEmpty())
    }

    @Test
    fun sendRefused() {
        assertEquals(mapOf("sent" to false, "error" to "There is nothing to send."), send(" ").await())
        assertEquals("The SIM you chose is not in the phone. Choose a SIM in Settings.",
            (send("Hello", 1).await() as Map<*, *>)["error"])
        val failed = send("Hello")
        app.radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // SentReceiver writes resultCode into the message, and the generic failure's code is 1.
        assertEquals("The phone could not send the text (error code 1).",
            (failed.await() as Map<*, *>)["error"])
    }

    // The timeout answers after 30 seconds, a later report not again; delivery waits a day.
    @Test
    fun sendTimeout() {
        val reply = send("Hello")
        // The 30 seconds run SentTimeout, which answers and drops only the SentReceiver; the
        // DeliveryReceiver stays until the day-long idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("No report came from the phone within 30 seconds.",
            (reply.await() as Map<*, *>)["error"])
        assertEquals(1, app.receivers.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        assertTrue(app.receivers.isEmpty())
        app.radio(Activity.RESULT_OK)
        // The late reports find no registered receiver, and answered would refuse a second answer
        // anyway, so the Reply holds one.
        assertEquals(1, reply.answers.size)
    }

    @Test
    fun destroyDropsReceivers() {
        send("Hello")
        // send left two receivers registered; onDestroy drops them through a copy of the list,
        // since drop removes from it.
        Instrumentation().callActivityOnDestroy(app)
        assertTrue(app.receivers.isEmpty())
    }
}
