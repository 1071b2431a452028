/*
 * Runs a watch sync without the web layer. A start intent raises a foreground notification and
 * loads the watch saved by DirectWatchSyncCoordinator. It then hands that watch to a private
 * DirectWatchPlugin through a PluginCall of its own. However that call settles, finish records the
 * outcome, closes the Bluetooth connection, removes the notification and stops the service. The
 * companion's running flag is true between start and finish, and status reports it.
 */
package com.evtedor.training

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONObject

/** Syncs the saved watch in the foreground the way DirectWatch.startSession does, then stops. */
class DirectWatchForegroundService : Service() {
  /**
   * Each service instance owns this plugin, so its session and subscription queue are separate
   * from those of the plugin the web layer uses.
   */
  private val plugin = DirectWatchPlugin()
  /**
   * A later intent without a reason keeps the value from the previous start.
   */
  private var reason = "service-start"
  private var entryDate: String? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel whose ID already exists does not add a second one, so repeating this on
    // every start leaves one channel.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Синхронизация часов", NotificationManager.IMPORTANCE_LOW))
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setContentTitle("Синхронизация с часами")
      .setOngoing(true)
      .build()
    // A service launched through startForegroundService must enter the foreground promptly, so
    // this comes before any Bluetooth work; the connected-device type matches the watch link.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    running = true
    reason = intent?.getStringExtra(EXTRA_REASON) ?: reason
    entryDate = intent?.getStringExtra(EXTRA_ENTRY_DATE)
    // Null until a startSession has finished, since only a finished start saves the address hash.
    val config = DirectWatchSyncCoordinator.nativeSyncConfig(this)
    if (config == null) {
      finish(false, "Нет сохранённых часов для синхронизации.")
    } else {
      plugin.connectSession(this, config.getString("addressHash"), SyncCall())
    }
    // Not sticky: if the system kills the service mid-sync, it is not restarted; a new sync must
    // come from startNativeSync.
    return START_NOT_STICKY
  }

  /** Stands where the web layer's call would: the start's outcome ends the sync. */
  private inner class SyncCall : PluginCall(null, "DirectWatch", CALLBACK_ID_DANGLING, "startSession", JSObject()) {
    /**
     * connectSession settles its call only once, so finish runs once per connection attempt; the
     * resolved status data is not needed here.
     */
    override fun resolve(data: JSObject?) = finish(true, null)

    override fun reject(msg: String?, code: String?, ex: Exception?, data: JSObject?) = finish(false, msg)
  }

  private fun finish(success: Boolean, message: String?) {
    DirectWatchSyncCoordinator.recordNativeSyncResult(this, reason, entryDate, success, message)
    // The session is null when the device was never found, and the ?. calls then skip the close.
    plugin.session?.gatt?.close()
    running = false
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    private const val CHANNEL_ID = "direct_watch_sync"
    private const val NOTIFICATION_ID = 4101
    private const val EXTRA_REASON = "reason"
    private const val EXTRA_ENTRY_DATE = "entryDate"

    /**
     * Volatile because status may be read on a different thread from the one that starts and
     * finishes the service.
     */
    @Volatile
    private var running = false

    fun status(context: Context): JSONObject = JSONObject().put("running", running)

    /**
     * onStartCommand reads both extras back, and a null entryDate arrives there as a null extra.
     */
    fun startNativeSync(context: Context, reason: String, entryDate: String?) {
      val intent = Intent(context, DirectWatchForegroundService::class.java)
        .putExtra(EXTRA_REASON, reason)
        .putExtra(EXTRA_ENTRY_DATE, entryDate)
      ContextCompat.startForegroundService(context, intent)
    }
  }
}
