/*
 * Runs a watch sync step whenever a broadcast arrives: timer intents request a sync, and any other
 * intent goes to the coordinator. The JSON it gets back, together with the foreground service
 * status and the native sync config, then decides whether to start a native sync, schedule a retry
 * alarm or cancel the alarm.
 */
package com.evtedor.training

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DirectWatchSyncReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val result = if (intent?.action == DirectWatchSyncAlarmScheduler.ACTION_SERVICE_TIMER) {
      DirectWatchSyncCoordinator.requestSync(context, "service-timer")
    } else {
      DirectWatchSyncCoordinator.handleBroadcast(context, intent)
    }
    // The reason falls back from "reason" to "lastReason", then to the intent action, and becomes
    // "service-start" when the intent or its action is null.
    val reason = result.optString("reason", "").ifBlank {
      result.optString("lastReason", "").ifBlank { intent?.action ?: "service-start" }
    }
    // A blank entry date becomes null.
    val bleEntryDate = result
      .optString("entryDate", "")
      .ifBlank { result.optString("pendingEntryDate", "").ifBlank { null } }
    val serviceStatus = DirectWatchForegroundService.status(context)
    val serviceRunning = serviceStatus.optBoolean("running", false)
    val bleConfig = DirectWatchSyncCoordinator.nativeSyncConfig(context)
    // Once a config exists, a sync request, a stopped service or a timer intent each start the
    // sync, and the return skips retry scheduling.
    if (bleConfig != null && (result.optBoolean("requested", false) || !serviceRunning || intent?.action == DirectWatchSyncAlarmScheduler.ACTION_SERVICE_TIMER)) {
      DirectWatchForegroundService.startNativeSync(context.applicationContext, reason, bleEntryDate)
      return
    }
    if (bleConfig != null) {
      // Retry delay is clamped to between 30 seconds and 10 minutes.
      val retryAfterMs = result.optLong("retryAfterMs", 600_000L)
        .coerceAtLeast(30_000L)
        .coerceAtMost(600_000L)
      DirectWatchSyncAlarmScheduler.schedule(context, retryAfterMs)
    } else {
      // Without a native config, no retry alarm is left pending.
      DirectWatchSyncAlarmScheduler.cancel(context)
    }
  }
}
