/*
 * Checks the native sync path without the web layer. Config is saved through
 * DirectWatchSyncCoordinator. Broadcasts stand in for boot, package replacement and the service
 * timer. Robolectric's shadows then show which alarm is pending and which service was started.
 * broadcast idles the main looper after sending, so the receiver has run before any assertion.
 */
package com.evtedor.training

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectWatchSyncTest {
  private val application = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(application.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  private fun broadcast(action: String) {
    application.sendBroadcast(Intent(action).setPackage(application.packageName))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun withoutAConfigTheAlarmIsCancelled() {
    // An alarm is scheduled first so the test can see the boot broadcast cancel it when no config
    // exists.
    DirectWatchSyncAlarmScheduler.schedule(application, 60_000)
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertNull(alarms.peekNextScheduledAlarm())
    assertNull(shadowOf(application).nextStartedService)
  }

  @Test
  fun theTimerStartsTheNativeSync() {
    DirectWatchSyncCoordinator.saveNativeSyncConfig(application, "0123456789abcdef", "Amazfit Balance")
    broadcast(DirectWatchSyncAlarmScheduler.ACTION_SERVICE_TIMER)
    val started = shadowOf(application).nextStartedService
    assertEquals(DirectWatchForegroundService::class.java.name, started.component!!.className)
    assertEquals("service-timer", started.getStringExtra("reason"))
  }

  @Test
  fun nativeSyncConnectsTheWatchAndBroadcastsMeanwhileScheduleTheRetry() {
    val watch = bondedWatch()
    DirectWatchSyncCoordinator.saveNativeSyncConfig(application, hashOf(watch).getString("addressHash"), null)
    val service = Robolectric.buildService(DirectWatchForegroundService::class.java, Intent().putExtra("reason", "boot"))
      .create().startCommand(0, 1).get()
    assertTrue(DirectWatchForegroundService.status(application).getBoolean("running"))
    assertNotNull(shadowOf(service).lastForegroundNotification)

    // Records 25 timeout failures before the package-replaced broadcast. The next alarm must then
    // be 600000 ms after the current elapsed realtime.
    repeat(25) { DirectWatchSyncCoordinator.recordNativeSyncResult(application, "boot", null, false, "timeout") }
    broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
    assertEquals(SystemClock.elapsedRealtime() + 600_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

    // Connecting the watch lets the running sync finish. It must record success with reason boot,
    // stop the service and report running as false.
    connectWatch(watch)
    val state = DirectWatchSyncCoordinator.state(application)
    assertTrue(state.getBoolean("lastSuccess"))
    assertEquals("boot", state.getString("lastReason"))
    assertFalse(DirectWatchForegroundService.status(application).getBoolean("running"))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
