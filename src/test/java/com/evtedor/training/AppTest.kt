/*
 * Tests the app from the outside. Each test first shapes Robolectric's package manager,
 * permissions or Bluetooth adapter, then builds an AppHost so the plugins see that state when they
 * start. Plugins are judged only by the JSON replies they send to the web layer. When a test
 * changes state after the host exists, it calls the plugin again and checks the new reply.
 */
package com.evtedor.training

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.widget.TextView
import androidx.core.view.WindowCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val application = RuntimeEnvironment.getApplication()

  @Test
  fun startRegistersAllPluginsAndLoadsTheLocalPage() {
    val host = AppHost()
    listOf("HealthConnect", "WatchSourceDetector", "DirectWatch", "SecureStorage", "PushSetup").forEach {
      assertNotNull(it, host.bridge.getPlugin(it))
    }
    // pump lets the queued page load run before the last loaded URL is read.
    host.pump()
    assertEquals("https://localhost", shadowOf(host.bridge.webView).lastLoadedUrl)
  }

  @Test
  fun barIconsFollowNightMode() {
    val host = AppHost()
    val insets = WindowCompat.getInsetsController(host.activity.window, host.activity.window.decorView)
    for (night in listOf(true, false)) {
      val config = Configuration(host.activity.resources.configuration)
      // Clears only the night bits of uiMode and sets them to yes or no, keeping the rest of the
      // configuration. Night is then expected to give dark-content bars (light false), and day
      // light ones (true).
      config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
        (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
      // configurationChange delivers the new mode to the running activity, which must update both
      // bar appearances from it.
      host.controller.configurationChange(config)
      assertEquals(!night, insets.isAppearanceLightStatusBars)
      assertEquals(!night, insets.isAppearanceLightNavigationBars)
    }
  }

  @Test
  fun pushSetupNeedsAGoogleAppIdEvenWithPlayServices() {
    // An installed and enabled Play services package alone must not make push setup report
    // available.
    shadowOf(application.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.google.android.gms"
      applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
    })
    val reply = AppHost().call("PushSetup", "status")
    assertFalse(reply.getJSONObject("data").getBoolean("available"))
  }

  @Test
  fun detectReportsHealthAppsAndBondedWatches() {
    shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.health" })
    bondedWatch()
    // bondedWatch grants BLUETOOTH_CONNECT, so the denial has to come after it. The first detect
    // must then return no candidates and a reason naming the permission.
    shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val host = AppHost()

    val denied = host.call("WatchSourceDetector", "detect").getJSONObject("data")
    assertEquals(0, denied.getJSONArray("watchCandidates").length())
    assertTrue(denied.getString("reason").contains("BLUETOOTH_CONNECT"))

    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val found = host.call("WatchSourceDetector", "detect").getJSONObject("data")
    assertTrue(found.getBoolean("hasHuaweiHealth"))
    assertTrue(found.isNull("reason"))
    val candidate = found.getJSONArray("watchCandidates").getJSONObject(0)
    // The bonded device named Amazfit Balance must be guessed as zepp. Its address
    // C8:47:8C:11:22:33 is expected with only the last two bytes left visible.
    assertEquals("zepp", candidate.getString("manufacturerGuess"))
    assertEquals("XX:XX:XX:XX:22:33", candidate.getString("maskedAddress"))

    // A watch connected only over the headset profile is found through the adapter's profile proxy.
    val headsetWatch = ShadowBluetoothDevice.newInstance("5C:02:14:44:55:66")
    shadowOf(headsetWatch).setName("Mi Watch S1")
    val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    shadowOf(headset).addConnectedDevice(headsetWatch)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset)
    // Index 1 is used because the bonded watch stays first and the headset-connected one comes
    // after it.
    val connected = host.call("WatchSourceDetector", "detect").getJSONObject("data").getJSONArray("watchCandidates").getJSONObject(1)
    assertEquals("xiaomi", connected.getString("manufacturerGuess"))
    assertEquals("connected", connected.getString("connectionState"))
  }

  @Test
  fun healthConnectOpensTheRationaleScreen() {
    for (intent in listOf(
      Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
      Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"),
    )) {
      // Both rationale intents, scoped to this app's package, must resolve to the rationale
      // activity. targetActivity is checked first, so an activity-alias also passes as long as it
      // points there.
      val resolved = application.packageManager.resolveActivity(intent.setPackage(application.packageName), 0)
      assertEquals(HealthConnectPermissionRationaleActivity::class.java.name, resolved!!.activityInfo.targetActivity ?: resolved.activityInfo.name)
    }
    val activity = Robolectric.buildActivity(HealthConnectPermissionRationaleActivity::class.java).setup().get()
    // The rationale screen is expected to be a single TextView placed as the content view's first
    // child.
    val text = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    assertEquals(application.getString(R.string.health_connect_rationale), text.text.toString())
  }

  @Test
  fun secureStorageKeepsValuesEncrypted() {
    val host = AppHost()
    val key = JSONObject().put("key", "token")
    assertTrue(host.call("SecureStorage", "set", JSONObject().put("key", "token").put("value", "s3cret")).getBoolean("success"))
    // Reads the raw preference that the plugin wrote, to show that the stored form does not
    // contain the plaintext.
    val stored = application.getSharedPreferences("secure_storage", Context.MODE_PRIVATE).getString("token", null)
    assertNotNull(stored)
    assertFalse(stored!!.contains("s3cret"))
    assertEquals("s3cret", host.call("SecureStorage", "get", key).getJSONObject("data").getString("value"))
    host.call("SecureStorage", "remove", key)
    // After remove, get still resolves, but with a null value rather than an error.
    assertTrue(host.call("SecureStorage", "get", key).getJSONObject("data").isNull("value"))
    // get with no key must reject, and its message must not be empty.
    val missingKey = host.call("SecureStorage", "get")
    assertFalse(missingKey.getBoolean("success"))
    assertNotEquals("", missingKey.getJSONObject("error").getString("message"))
  }
}
