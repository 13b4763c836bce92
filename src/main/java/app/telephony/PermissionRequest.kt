package app.telephony

import io.flutter.plugin.common.MethodChannel

// A permission request waiting for Android's answer; rationale is the flag read before it was asked.
class PermissionRequest(
    val permissions: Array<String>, val rationale: Boolean, val result: MethodChannel.Result,
)
