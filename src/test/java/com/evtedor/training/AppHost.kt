/*
 * Runs the whole app inside Robolectric. It builds MainActivity with a fake Health Connect client
 * and the in-memory keystore provider, then posts JSON messages to the bridge's JavaScript
 * interface in the same way the web page would. Replies come back as scripts that the bridge
 * evaluates in the web view. pump runs the main looper and turns each newly evaluated script into
 * a JSONObject in messages. call, awaitMessage and await poll that list against a 20-second
 * deadline, and each reply is matched to its request by callbackId.
 */
package com.evtedor.training

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStandIn

/**
 * The host's part of a run: starts MainActivity as Android does, hands in the stand-ins and talks
 * to the plugins the way the web layer does, through Capacitor's "androidBridge" message handler.
 */
class AppHost {
  /**
   * grantAll = false starts with no Health Connect permissions granted, so tests grant them
   * through this controller.
   */
  val permissions = FakePermissionController(grantAll = false)
  val healthConnect = FakeHealthConnectClient(permissionController = permissions)
  val controller = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity get() = controller.get()
  val bridge get() = activity.bridge
  /** Every reply and plugin event that reached the web layer, in order. */
  val messages = mutableListOf<JSONObject>()
  private var nextCallbackId = 1
  /**
   * Holds the identity of the last script copied into messages. lastEvaluatedJavascript keeps
   * returning the same script until a new one is evaluated, and this lets pump add each script
   * only once.
   */
  private var lastScript: String? = null

  init {
    // The WebView package and the keystore provider are both set up before setup runs the
    // activity's creation.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
    AndroidKeyStoreStandIn.install()
    controller.setup()
    (bridge.getPlugin("HealthConnect").instance as HealthConnectPlugin).healthConnectClient = healthConnect
  }

  /** Posts a plugin call and returns its first reply; tick runs while it waits. */
  fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), tick: () -> Unit = {}): JSONObject {
    val callbackId = send(pluginId, methodName, options)
    return awaitMessage(tick) { it.optString("callbackId") == callbackId }
  }

  fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
    // Callback ids run 1, 2, 3 and so on for each host, so replies to different calls never share
    // an id.
    val callbackId = (nextCallbackId++).toString()
    val message = JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
    (shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
    return callbackId
  }

  fun awaitMessage(tick: () -> Unit = {}, matches: (JSONObject) -> Boolean): JSONObject {
    var found: JSONObject? = null
    // firstOrNull takes the earliest match, so when one callbackId has several messages, the first
    // one is returned.
    await(tick) { found = messages.firstOrNull(matches); found != null }
    return found!!
  }

  /** Pumps the main looper, running tick each time, until done holds. */
  fun await(tick: () -> Unit = {}, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
      if (System.currentTimeMillis() > deadline) throw AssertionError("timed out; messages so far: $messages")
      tick()
      pump()
      // The short sleep gives work outside the main looper time to progress before the next check.
      Thread.sleep(2)
    }
  }

  /** Runs the main looper's tasks one at a time, keeping each reply evaluated into the web view. */
  fun pump() {
    val looper = shadowOf(Looper.getMainLooper())
    val webView = shadowOf(bridge.webView)
    while (!looper.isIdle) {
      // Tasks run one at a time so that the script each task evaluates is read before a later task
      // can replace it.
      looper.runOneTask()
      val script = webView.lastEvaluatedJavascript
      // !== compares identity rather than text, so a new script is still recorded even when it has
      // the same text as the last one.
      if (script != null && script !== lastScript) {
        lastScript = script
        // Each reply arrives as window.Capacitor.fromNative(<json>). Removing that wrapper leaves
        // the JSON payload.
        messages += JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
      }
    }
  }
}
