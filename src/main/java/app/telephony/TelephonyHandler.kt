/*
 * Serves the three Flutter method channels for telephony. onMethodCall picks one of three handlers
 * by kind, and each handler either answers the result at once or passes it to work that answers
 * later: a BackgroundReply thread, the activity's pending permission request, or SMS broadcast
 * receivers and delayed tasks. State is shared through the activity: pendingPermission holds one
 * permission request at a time, receivers lists registered SMS receivers, and mainHandler runs the
 * SMS timeouts. For one SMS send, the answered flag and the result go to the sent receiver, the
 * 30-second timeout and the error paths.
 */
package app.telephony

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.WindowManager
import com.gmaxmart.gmax_calling.MainActivity
import compat.ReceiverCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import storage.LeadStore
import tasks.CallTask
import tasks.SmsTimeoutTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

// Method channel handler for calls and the call log, offline leads, and SIMs and SMS;
// kind picks which of the three channels it serves.
class TelephonyHandler(val activity: MainActivity, val kind: Int) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A kind of 0 serves calls and 1 serves leads; any other value, negatives included, falls
        // through to SMS.
        when (kind) {
            0 -> handleCalls(call, result)
            1 -> handleLeads(call, result)
            else -> handleSms(call, result)
        }
    }

    // Phone permission, calls, call log durations and keeping the screen on.
    private fun handleCalls(call: MethodCall, result: MethodChannel.Result) = when (call.method) {
        "requestPhonePermission" -> {
            val permissions = activity.resolvePermissions(call.argument<String>("name"))
            // A null from resolvePermissions is answered as denied without showing any dialog.
            if (permissions == null) {
                result.success("denied")
            } else if (activity.hasPermissions(permissions)) {
                result.success("granted")
            } else if (activity.pendingPermission != null) {
                // Another permission request is still waiting for its answer.
                result.success("busy")
            } else {
                // True if the system wants a rationale shown for any of the permissions. It is
                // read before the dialog, because answering the dialog can change this state.
                val rationale = permissions.any {
                    activity.shouldShowRequestPermissionRationale(it)
                }
                // The result is not answered here but kept with the request, so the reply comes
                // later. While this stays non-null, further requests are answered busy.
                activity.pendingPermission = PermissionRequest(permissions, rationale, result)
                // The request code passed here comes back in the activity's permission callback,
                // which tells this request apart from others.
                activity.requestPermissions(permissions, 7301)
            }
        }
        "hasPhonePermission" -> {
            val permissions = activity.resolvePermissions(call.argument<String>("name"))
            // Unknown names give false, the same as permissions that are not granted.
            result.success(permissions != null && activity.hasPermissions(permissions))
        }
        "callDurations" -> Thread(
            BackgroundReply(CallTask(2, activity, call), activity, result, 0)
        ).start()

        // Places a call, through the chosen SIM's phone account when a slot is given.
        "placeCall" -> {
            // A missing number becomes empty, which fails the pattern below, so the answer is
            // false.
            val number = call.argument<String>("number") ?: ""
            val slot = call.argument<Int>("slot")
            // Only an optional leading plus and 7 to 15 digits pass. For example, +4915112345678
            // passes, while 030 1234 fails on the space and 12345 is too short.
            val calling = Pattern.compile("^\\+?[0-9]{7,15}$").matcher(number).matches() &&
                activity.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
            // Any exception, such as a SecurityException or no activity to take the intent, is
            // answered as false instead of an error.
            val ok = try {
                if (!calling) {
                    false
                } else {
                    val intent = Intent(
                        Intent.ACTION_CALL,
                        Uri.fromParts("tel", number, null)
                    )
                    // Placing a call on a chosen SIM needs READ_PHONE_STATE to list subscriptions.
                    // Without it the answer is false and no call is started.
                    if (slot != null) {
                        if (activity.checkSelfPermission(
                                Manifest.permission.READ_PHONE_STATE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            false
                        } else {
                            val subManager = activity.getSystemService(
                                Context.TELEPHONY_SUBSCRIPTION_SERVICE
                            ) as SubscriptionManager
                            // A null list counts as empty, so an absent slot gives false.
                            val active = subManager.activeSubscriptionInfoList ?: emptyList()
                            val sub = active.firstOrNull { it.simSlotIndex == slot }
                            if (sub == null) false else {
                                val telecom = activity.getSystemService(
                                    Context.TELECOM_SERVICE
                                ) as TelecomManager
                                val iccid = sub.iccId
                                // The first call-capable account wins if its id equals the
                                // subscription id as text or starts with the SIM's ICCID.
                                val account = telecom.callCapablePhoneAccounts
                                    .firstOrNull {
                                        it.id == sub.subscriptionId.toString() ||
                                            (iccid != null && it.id.startsWith(iccid))
                                    }
                                if (account == null) false else {
                                    intent.putExtra(
                                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account
                                    )
                                    // True only means the call intent was started, not that the
                                    // call connected.
                                    activity.startActivity(intent)
                                    true
                                }
                            }
                        }
                    } else {
                        activity.startActivity(intent)
                        true
                    }
                }
            } catch (e: Exception) {
                false
            }
            result.success(ok)
        }
        "callDuration" -> {
            // Duration of the first outgoing call to this number since the given time.
            val number = call.argument<String>("number") ?: ""
            // Since is in milliseconds, and the query starts five seconds earlier to allow for
            // clock and logging gaps. For example, since 100000 queries dates from 95000.
            val since = call.argument<Number>("since")?.toLong() ?: 0L
            var duration: Int? = null
            if (activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // If the number has no digits, the key is empty and no query is made, so the
                // answer is null.
                val key = PhoneNumbers.key(number.filter { it.isDigit() })
                if (key.isNotEmpty()) {
                    try {
                        val projection = arrayOf(
                            CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
                        )
                        // Incoming, missed, voicemail, rejected, blocked and externally answered
                        // entries are left out, so mainly the device's own outgoing calls remain.
                        val selection = "${CallLog.Calls.DATE} >= ? AND " +
                            "${CallLog.Calls.TYPE} NOT IN (" +
                            "${CallLog.Calls.INCOMING_TYPE}, " +
                            "${CallLog.Calls.MISSED_TYPE}, " +
                            "${CallLog.Calls.VOICEMAIL_TYPE}, " +
                            "${CallLog.Calls.REJECTED_TYPE}, " +
                            "${CallLog.Calls.BLOCKED_TYPE}, " +
                            "${CallLog.Calls.ANSWERED_EXTERNALLY_TYPE}" +
                            ")"
                        // Rows are sorted by ascending date, so the loop below takes the earliest
                        // matching call since the given time.
                        activity.contentResolver.query(
                            CallLog.Calls.CONTENT_URI,
                            projection,
                            selection,
                            arrayOf((since - 5000).toString()),
                            "${CallLog.Calls.DATE} ASC"
                        )?.use { c ->
                            while (c.moveToNext()) {
                                val rowNumber = c.getString(0) ?: ""
                                // Both sides go through the same digit filter and
                                // PhoneNumbers.key, so formatting differences in the stored number
                                // do not prevent a match.
                                if (PhoneNumbers.key(rowNumber.filter { it.isDigit() }) == key) {
                                    // The call log stores duration in seconds as a long, and it is
                                    // narrowed to Int here.
                                    duration = c.getLong(1).toInt()
                                    break
                                }
                            }
                        }
                    } catch (e: SecurityException) {
                        // Call log permission not granted.
                    }
                }
            }
            // The answer is null when the permission is missing, the key is empty, no row matches
            // or the query throws a SecurityException.
            result.success(duration)
        }
        "keepScreenOn" -> {
            // Keeps the screen on or lets it turn off again.
            val on = call.argument<Boolean>("on") ?: false
            // Window flags have to be changed on the UI thread. Flutter calls method channel
            // handlers on the platform main thread, so this runs directly.
            if (on) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            result.success(null)
        }
        else -> result.notImplemented()
    }

    // Offline leads: sync and clear run off the UI thread.
    private fun handleLeads(call: MethodCall, result: MethodChannel.Result) {
        // A new LeadStore is created on each call, and the background tasks get it.
        val leads = LeadStore(2, activity.applicationContext)
        when (call.method) {
            "sync" -> {
                // Entries are dropped if id, name or phone is missing or of the wrong type. Email
                // may stay null, and details and fingerprint default to empty.
                val fresh = (call.argument<List<Map<String, Any?>>>("leads") ?: emptyList())
                    .mapNotNull { m ->
                        Lead(
                            id = (m["id"] as? Number)?.toLong() ?: return@mapNotNull null,
                            name = m["name"] as? String ?: return@mapNotNull null,
                            phone = m["phone"] as? String ?: return@mapNotNull null,
                            email = m["email"] as? String,
                            details = m["details"] as? String ?: "",
                            fingerprint = m["fingerprint"] as? String ?: "",
                        )
                    }
                // The sync runs on its own thread, and BackgroundReply answers the result when it
                // ends.
                Thread(BackgroundReply(CallTask(3, leads, fresh), activity, result, 0)).start()
            }

            "clear" -> Thread(BackgroundReply(LeadsTask(0, leads), activity, result, 0)).start()

            else -> result.notImplemented()
        }
    }

    // SIMs and SMS.
    private fun handleSms(call: MethodCall, result: MethodChannel.Result) = when (call.method) {
        // The active SIMs, each with its slot and a label.
        "sims" -> {
            // Without permission to read subscriptions, the answer is an empty list, not an error.
            val slots: List<Map<String, Any?>> = try {
                val manager = activity.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
                ) as SubscriptionManager
                val active = manager.activeSubscriptionInfoList ?: emptyList()
                active.map {
                    val slot = it.simSlotIndex
                    // Slots count from zero, so the label adds one. For example, slot 0 with
                    // carrier X gives "SIM 1: X".
                    val label = "SIM ${slot + 1}: ${it.carrierName}"
                    mapOf("slot" to slot, "label" to label)
                }
            } catch (e: SecurityException) {
                emptyList()
            }
            result.success(slots)
        }

        "send" -> {
            val number = call.argument<String>("number") ?: ""
            val text = call.argument<String>("text") ?: ""
            val slot = call.argument<Int>("slot")
            val handler = activity.mainHandler
            val receivers = activity.receivers
            // Blank input is answered at once, and no receiver or report is created.
            if (number.isBlank() || text.isBlank()) {
                result.success(mapOf("sent" to false, "error" to "There is nothing to send."))
            } else {
                // With a slot, the manager is bound to that SIM's subscription. If no active SIM
                // is in that slot, the manager is null and the user is told to choose another SIM.
                val manager: SmsManager? = if (slot != null) {
                    val subManager = activity.getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE
                    ) as SubscriptionManager
                    val active = try {
                        subManager.activeSubscriptionInfoList ?: emptyList()
                    } catch (e: SecurityException) {
                        emptyList()
                    }
                    val sub = active.firstOrNull { it.simSlotIndex == slot }
                    if (sub == null) null
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activity.getSystemService(SmsManager::class.java)
                            .createForSubscriptionId(sub.subscriptionId)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getSmsManagerForSubscriptionId(sub.subscriptionId)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activity.getSystemService(SmsManager::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()
                    }
                }
                if (manager == null) {
                    result.success(mapOf("sent" to false, "error" to
                        "The SIM you chose is not in the phone. Choose a SIM in Settings."))
                } else {
                    // A unique action per attempt, so reports of an earlier send never
                    // reach this attempt's receivers.
                    val id = java.util.UUID.randomUUID().toString()
                    // The random id gives each attempt its own actions, so reports of an earlier
                    // send never reach this attempt's receivers.
                    val sentAction = "com.example.phone.SMS_SENT.$id"
                    val deliveredAction = "com.example.phone.SMS_DELIVERED.$id"

                    // Marks whether the result has been answered yet.
                    val answered = AtomicBoolean(false)
                    // A failed send drops the receivers that it registered after these.
                    val registered = receivers.size
                    // Everything from splitting the message through registering and sending is
                    // inside this try, so a failure at any step takes the same cleanup path.
                    try {
                        // A long text is split into parts, and total sets how many sent and
                        // delivered reports the receivers expect.
                        val parts = manager.divideMessage(text)
                        val total = parts.size
                        val open = AtomicInteger(0)
                        val delivered = AtomicInteger(0)
                        val sent = SentReceiver(activity, open, total, id, answered, result)
                        val delivery = DeliveryReceiver(activity, id, delivered, total)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ReceiverCompat.registerReceiver(
                                activity, sent, IntentFilter(sentAction)
                            )
                        } else {
                            activity.registerReceiver(sent, IntentFilter(sentAction))
                        }
                        // The receiver is listed right after it is registered, so the cleanup
                        // below also finds it when a later step fails.
                        receivers.add(sent)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ReceiverCompat.registerReceiver(
                                activity, delivery, IntentFilter(deliveredAction)
                            )
                        } else {
                            activity.registerReceiver(delivery, IntentFilter(deliveredAction))
                        }
                        receivers.add(delivery)

                        // One sent and one delivered report per part.
                        val sentReports = ArrayList<PendingIntent>()
                        val deliveredReports = ArrayList<PendingIntent>()
                        for (i in 0 until total) {
                            // Each part gets its own request codes: part 0 uses 0 and 1, part 1
                            // uses 2 and 3. This keeps the PendingIntents distinct, so every
                            // part's report is delivered on its own.
                            val sentReport = PendingIntent.getBroadcast(
                                activity, i * 2,
                                Intent(sentAction).setPackage(activity.packageName),
                                PendingIntent.FLAG_IMMUTABLE
                            )
                            val deliveredReport = PendingIntent.getBroadcast(
                                activity, i * 2 + 1,
                                Intent(deliveredAction).setPackage(activity.packageName),
                                PendingIntent.FLAG_IMMUTABLE
                            )
                            sentReports.add(sentReport)
                            deliveredReports.add(deliveredReport)
                        }
                        // A single part is sent with the whole text and the first pair of reports.
                        if (total <= 1) {
                            manager.sendTextMessage(
                                number, null, text, sentReports[0], deliveredReports[0]
                            )
                        } else {
                            manager.sendMultipartTextMessage(
                                number, null, parts, sentReports, deliveredReports
                            )
                        }

                        // If the sent receiver has not answered within 30 seconds, this timeout is
                        // passed the same answered flag and result. Another delayed task ends the
                        // wait for delivery reports after a day.
                        handler.postDelayed(
                            SentTimeout(activity, sent, answered, result, 0), 30000L
                        )

                        // Delivery reports are waited for up to a day.
                        handler.postDelayed(SmsTimeoutTask(5, activity, delivery), 86400000L)
                    } catch (e: SecurityException) {
                        val error = mapOf("sent" to false, "error" to
                            "The app is not allowed to send SMS.")
                        // Receivers past the size recorded before registering belong to this
                        // attempt. For example, if the list held 3 and now holds 5, the last 2 are
                        // passed to activity.drop.
                        receivers.drop(registered).forEach(activity::drop)
                        // The answer goes through the shared answered flag, the same one the sent
                        // receiver and the timeout use.
                        MainActivity.answer(answered, result, error)
                    } catch (e: Exception) {
                        // The exception's message is shown when there is one; otherwise a general
                        // text is used.
                        val failure = e.message ?: "The phone could not send the text."
                        val error = mapOf("sent" to false, "error" to failure)
                        receivers.drop(registered).forEach(activity::drop)
                        MainActivity.answer(answered, result, error)
                    }
                }
            }
        }

        else -> result.notImplemented()
    }
}
