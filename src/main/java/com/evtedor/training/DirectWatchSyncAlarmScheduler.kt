/*
 * Arms and disarms a single wakeup that broadcasts the SERVICE_TIMER action to
 * DirectWatchSyncReceiver. schedule and cancel build the same PendingIntent, so a new schedule
 * replaces the pending alarm and cancel removes it.
 */
package com.evtedor.training

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** The alarm that wakes DirectWatchSyncReceiver with the SERVICE_TIMER action. */
object DirectWatchSyncAlarmScheduler {
  const val ACTION_SERVICE_TIMER = "com.evtedor.training.DirectWatchSyncReceiver.SERVICE_TIMER"

  fun schedule(context: Context, delayMs: Long) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // The elapsed-realtime clock counts from boot and the wakeup type wakes the device; the
    // allow-while-idle variant may fire in Doze, though the system can delay it.
    alarmManager.setAndAllowWhileIdle(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + delayMs,
      pendingIntent(context),
    )
  }

  fun cancel(context: Context) {
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context))
  }

  private fun pendingIntent(context: Context): PendingIntent {
    val intent = Intent(ACTION_SERVICE_TIMER).setClass(context, DirectWatchSyncReceiver::class.java)
    // Request code 0 plus the explicit class make this intent match across calls, which is what
    // lets schedule replace and cancel remove the alarm.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
