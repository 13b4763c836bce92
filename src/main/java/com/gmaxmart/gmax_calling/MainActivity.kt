package com.gmaxmart.gmax_calling

import android.Manifest
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.telephony.PermissionRequest
import app.telephony.TelephonyHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

// The app's activity: it registers the three channels that TelephonyHandler serves and holds what
// the handler keeps between calls.
class MainActivity : FlutterActivity() {
    // The permission request waiting for Android's answer, if any.
    var pendingPermission: PermissionRequest? = null
    val mainHandler = Handler(Looper.getMainLooper())

    // The SMS receivers that are registered now.
    val receivers = ArrayList<BroadcastReceiver>()
    lateinit var smsChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CHANNELS.forEachIndexed { kind, name ->
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
            channel.setMethodCallHandler(TelephonyHandler(this, kind))
            if (kind == 2) smsChannel = channel
        }
    }

    // The permissions that a name from the Dart side stands for, or null for an unknown name.
    fun resolvePermissions(name: String?): Array<String>? = when (name) {
        "phone" -> arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        "callLog" -> arrayOf(Manifest.permission.READ_CALL_LOG)
        "sms" -> arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        else -> null
    }

    fun hasPermissions(permissions: Array<String>) =
        permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pendingPermission
        if (requestCode != 7301 || request == null) return
        pendingPermission = null
        // "blocked" when Android would no longer show the dialog for a refused permission.
        request.result.success(when {
            grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> "granted"
            request.rationale ||
                request.permissions.any { shouldShowRequestPermissionRationale(it) } -> "denied"
            else -> "blocked"
        })
    }

    // Unregisters a receiver and takes it off the list, once.
    fun drop(receiver: BroadcastReceiver) {
        if (receivers.remove(receiver)) unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        receivers.toList().forEach(::drop)
        super.onDestroy()
    }

    companion object {
        val CHANNELS = listOf("app.telephony/calls", "app.telephony/leads", "app.telephony/sms")

        // Answers the result unless it has been answered already.
        fun answer(answered: AtomicBoolean, result: MethodChannel.Result, value: Any?) {
            if (answered.compareAndSet(false, true)) result.success(value)
        }
    }
}
