/*
 * Stores the watch sync's request, last outcome and saved watch in one private preferences file,
 * shared by the web layer, broadcasts and the foreground service. A request sets a requested flag
 * that only a successful native result clears. Each result also stores a retry delay that grows
 * with consecutive failures. state reads these keys back as JSON, and nativeSyncConfig tells the
 * service which watch to connect to.
 */
package com.evtedor.training

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONObject

/** Keeps the background watch sync's state in the app's private preferences. */
object DirectWatchSyncCoordinator {
  private const val PREFERENCES = "direct_watch_sync"
  private const val EXTRA_ENTRY_DATE = "entryDate"

  /** Asks for a sync; the request stays pending until a native sync succeeds. */
  fun requestSync(context: Context, reason: String, entryDate: String? = null): JSONObject {
    val editor = preferences(context).edit().putBoolean("requested", true).putString("reason", reason)
    // A null date leaves any earlier pending date in place.
    if (entryDate != null) editor.putString("pendingEntryDate", entryDate)
    editor.apply()
    // The returned state also echoes this request's date, or an empty string.
    return state(context).put("entryDate", entryDate ?: "")
  }

  /** Boot and other broadcasts: one carrying an entry date requests a sync, the rest report the state. */
  fun handleBroadcast(context: Context, intent: Intent?): JSONObject {
    // A null intent or one without an action is recorded under the reason "service-start".
    val reason = intent?.action ?: "service-start"
    intent?.getStringExtra(EXTRA_ENTRY_DATE)?.let { return requestSync(context, reason, it) }
    preferences(context).edit().putString("reason", reason).apply()
    return state(context)
  }

  /** Records a native sync's outcome; failures retry sooner, 30 s more for each one in a row. */
  fun recordNativeSyncResult(context: Context, reason: String, entryDate: String?, success: Boolean, message: String?) {
    val preferences = preferences(context)
    // Counts consecutive failures: a success resets the count to 0, and each failure adds 1.
    val failures = if (success) 0 else preferences.getInt("failures", 0) + 1
    // Example: the third failure in a row stores retryAfterMs 90000, and a success stores 600000.
    val editor = preferences.edit()
      .putString("lastReason", reason)
      .putString("lastEntryDate", entryDate)
      .putBoolean("lastSuccess", success)
      .putString("lastMessage", message)
      .putInt("failures", failures)
      .putLong("retryAfterMs", if (success) 600_000L else 30_000L * failures)
    // Only a success ends the request, so a failed sync leaves requested true and keeps the
    // pending date.
    if (success) editor.putBoolean("requested", false).remove("pendingEntryDate")
    editor.apply()
  }

  fun state(context: Context): JSONObject {
    val preferences = preferences(context)
    val state = JSONObject()
      .put("reason", preferences.getString("reason", ""))
      .put("lastReason", preferences.getString("lastReason", ""))
      .put("pendingEntryDate", preferences.getString("pendingEntryDate", ""))
      .put("requested", preferences.getBoolean("requested", false))
    // retryAfterMs and the last-result keys appear only after a first result has been recorded.
    if (preferences.contains("retryAfterMs")) state.put("retryAfterMs", preferences.getLong("retryAfterMs", 0L))
    if (preferences.contains("lastSuccess")) {
      // org.json drops a key whose value is null, so lastMessage and lastEntryDate are absent
      // rather than null when none was stored.
      state.put("lastSuccess", preferences.getBoolean("lastSuccess", false)).put("lastMessage", preferences.getString("lastMessage", null))
        .put("lastEntryDate", preferences.getString("lastEntryDate", null))
    }
    return state
  }

  /** Saved when DirectWatch.startSession finishes: the watch the background sync connects to. */
  fun saveNativeSyncConfig(context: Context, addressHash: String, deviceName: String?) {
    preferences(context).edit().putString("addressHash", addressHash).putString("deviceName", deviceName).apply()
  }

  fun nativeSyncConfig(context: Context): JSONObject? {
    val preferences = preferences(context)
    // Null until a start has finished and saved a watch.
    val addressHash = preferences.getString("addressHash", null) ?: return null
    return JSONObject().put("addressHash", addressHash).put("deviceName", preferences.getString("deviceName", null))
  }

  private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
