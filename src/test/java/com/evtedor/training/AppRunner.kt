/*
 * Runs as a JUnit test so that Robolectric can host the app, with the Bluetooth and fine-location
 * permissions granted in advance. It then replays a file of calls through AppHost. Each non-blank
 * line goes out through call, which waits for that line's reply. Every message that arrived since
 * the line was sent is then printed, replies and events alike.
 */
package com.evtedor.training

import android.Manifest
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric and delivers the plugin calls of the JSON-lines file named by
 * -Dcalls ({pluginId, methodName, options} a line), printing each reply and plugin event.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
  @Test
  fun run() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.ACCESS_FINE_LOCATION,
    )
    val host = AppHost()
    println("started ${host.activity.javaClass.simpleName}, web view at ${host.bridge.webView.url}")
    File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE")).readLines()
      .filter { it.isNotBlank() }
      .forEach { line ->
        val call = JSONObject(line)
        println("> $line")
        // Marks where this call's messages begin, so output from earlier lines is not printed
        // again.
        val printed = host.messages.size
        host.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") ?: JSONObject())
        host.messages.drop(printed).forEach { println("< $it") }
      }
  }
}
