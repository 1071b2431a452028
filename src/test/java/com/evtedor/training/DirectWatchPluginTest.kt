/*
 * Plays both sides of a DirectWatch session. Helper functions bond a fake watch, wait for the app
 * to open a GATT client, give that GATT its services and simulate the connection, while the tests
 * drive the plugin through AppHost. startedSession shows the order the steps must follow: add
 * listeners, send startSession, then connectWatch. The connection can only be simulated once the
 * app has opened its GATT. Notifications are then fed in through the GATT's callback, and their
 * counts are read back through sessionStatus. The location test seeds LocationManager's shadow
 * instead.
 */
package com.evtedor.training

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.location.Location
import android.location.LocationManager
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Plays the watch through Robolectric's Bluetooth shadows. */
fun bondedWatch(): BluetoothDevice {
  shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  // Other tests expect this device to be guessed as zepp and shown masked as XX:XX:XX:XX:22:33.
  val watch = ShadowBluetoothDevice.newInstance("C8:47:8C:11:22:33")
  shadowOf(watch).setName("Amazfit Balance")
  shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(watch))
  return watch
}

/** Waits for the app to open its GATT (the opened-th), gives it two services and connects; returns the GATT. */
fun connectWatch(
  watch: BluetoothDevice,
  opened: Int = 1,
  status: Int = BluetoothGatt.GATT_SUCCESS,
  newState: Int = BluetoothProfile.STATE_CONNECTED,
): BluetoothGatt {
  val deadline = System.currentTimeMillis() + 20_000
  // Polls without pumping the main looper, so the app must open its GATT without help from this
  // thread. opened counts GATTs over the device's whole life, for example 2 for a second session
  // on the same watch.
  while (shadowOf(watch).bluetoothGatts.size < opened) {
    check(System.currentTimeMillis() < deadline) { "the app opened no GATT" }
    Thread.sleep(2)
  }
  // last() is the newest GATT, which is the one this session opened.
  val gatt = shadowOf(watch).bluetoothGatts.last()
  fun characteristic(uuid: String, properties: Int) = BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0).apply {
    // Each characteristic gets the client characteristic configuration descriptor, which is where
    // notifications or indications are switched on. The shadow is told to allow notifications on
    // it.
    addDescriptor(BluetoothGattDescriptor(DirectWatchPlugin.CLIENT_CHARACTERISTIC_CONFIG, 0))
    shadowOf(gatt).allowCharacteristicNotification(this)
  }
  val fee0 = BluetoothGattService(UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb"), 0)
  fee0.addCharacteristic(characteristic("00000010-0000-3512-2118-0009af100700", PROPERTY_INDICATE))
  fee0.addCharacteristic(characteristic("00000002-0000-3512-2118-0009af100700", PROPERTY_NOTIFY))
  // This characteristic is read-only, so it must not appear among the subscribed characteristics.
  fee0.addCharacteristic(characteristic("00000003-0000-3512-2118-0009af100700", PROPERTY_READ))
  val fe95 = BluetoothGattService(UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb"), 0)
  fe95.addCharacteristic(characteristic("00000051-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY))
  shadowOf(gatt).addDiscoverableService(fee0)
  shadowOf(gatt).addDiscoverableService(fe95)
  // The connection change is simulated last, after the services exist, so that discovery finds
  // them. status and newState let tests simulate a failure status or a drop instead.
  shadowOf(watch).simulateGattConnectionChange(status, newState)
  return gatt
}

/**
 * The plugin identifies a watch by this hash of its address rather than by the address itself.
 */
fun hashOf(watch: BluetoothDevice): JSONObject = JSONObject().put("addressHash", WatchSourceDetectorPlugin.hashBluetoothAddress(watch.address))

@RunWith(RobolectricTestRunner::class)
class DirectWatchPluginTest {
  private val application = RuntimeEnvironment.getApplication()
  private val host = AppHost()

  private fun startedSession(watch: BluetoothDevice): Pair<String, BluetoothGatt> {
    // Listeners are added before startSession so that events fired while connecting land in
    // messages. The characteristicChanged listener's callbackId tags every notification event.
    host.send("DirectWatch", "addListener", JSONObject().put("eventName", "sessionStatus"))
    val listener = host.send("DirectWatch", "addListener", JSONObject().put("eventName", "characteristicChanged"))
    val start = host.send("DirectWatch", "startSession", hashOf(watch))
    val gatt = connectWatch(watch)
    val status = host.awaitMessage { it.optString("callbackId") == start }.getJSONObject("data")
    // The expected order is not the order the services were added. fe95's characteristic comes
    // first, and within fee0 the notify characteristic comes before the indicate one. The
    // read-only 0003 is left out.
    assertEquals(
      listOf("00000051-0000-1000-8000-00805f9b34fb", "00000002-0000-3512-2118-0009af100700", "00000010-0000-3512-2118-0009af100700"),
      status.getJSONArray("subscribedCharacteristics").let { a -> (0 until a.length()).map(a::getString) },
    )
    return listener to gatt
  }

  @Test
  fun startSessionSubscribesEveryNotifyingCharacteristicInOrder() {
    val watch = bondedWatch()
    startedSession(watch)
    // Capacitor sets save to true for calls it keeps open, such as listeners, so this matches a
    // sessionStatus event reporting connected.
    assertTrue(host.messages.any { it.optJSONObject("data")?.optBoolean("connected") == true && it.getBoolean("save") })
    // Starting a session must also store the watch for native sync under the same hash.
    assertEquals(hashOf(watch).getString("addressHash"), DirectWatchSyncCoordinator.nativeSyncConfig(application)!!.getString("addressHash"))
  }

  @Test
  fun notificationsAreCountedAndClassicActivityFilesOrdered() {
    val watch = bondedWatch()
    val (listener, gatt) = startedSession(watch)
    val characteristic = gatt.services.first().characteristics.first()
    val summary = byteArrayOf(0x10, 0x20, 0x30, 0x40, 12, 3, 0x05)
    val details = byteArrayOf(0x11, 0x21, 0x31, 0x41, 12, 3, 0x00)
    // Three notifications are sent: the summary alone, then details followed by summary in one
    // 14-byte payload, then 010203.
    for (payload in listOf(summary, details + summary, byteArrayOf(1, 2, 3))) {
      shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, payload)
    }
    // Waits for the event of the third payload (hex 010203), so all three have been handled before
    // sessionStatus is asked.
    host.awaitMessage { it.optString("callbackId") == listener && it.getJSONObject("data").getString("hex") == "010203" }
    val status = host.call("DirectWatch", "sessionStatus").getJSONObject("data")
    assertEquals(3, status.getInt("notificationCount"))
    // Only the first two payloads count as classic activity files. The 14-byte payload is kept
    // whole and listed ahead of the lone summary, even though it arrived later.
    assertEquals(JSONArray(listOf("112131410c0300" + "10203040" + "0c0305", "102030400c0305")).toString(), status.getJSONArray("classicActivityFiles").toString())
    val counts = status.getJSONArray("classicActivityFileCounts")
    assertEquals(listOf("0/0/0/v3" to 1, "0/1/1/v3" to 2), (0 until counts.length()).map { counts.getJSONObject(it).let { c -> c.getString("key") to c.getInt("count") } })
  }

  @Test
  fun startFailuresRejectOnceWithTheirMessages() {
    // A hash that matches no bonded device must reject with the expected message text.
    val unknown = host.call("DirectWatch", "startSession", JSONObject().put("addressHash", "0000000000000000"))
    assertTrue(unknown.getJSONObject("error").getString("message").contains("не найдены"))

    val watch = bondedWatch()
    val failing = host.send("DirectWatch", "startSession", hashOf(watch))
    // The connection change is given status 133, and the rejection message must contain that
    // number.
    connectWatch(watch, status = 133)
    assertTrue(host.awaitMessage { it.optString("callbackId") == failing }.getJSONObject("error").getString("message").contains("133"))

    val dropped = host.send("DirectWatch", "startSession", hashOf(watch))
    // opened = 2 because the failed session's GATT is still in the device's list, so this waits
    // for the new one.
    connectWatch(watch, opened = 2, newState = BluetoothProfile.STATE_DISCONNECTED)
    val error = host.awaitMessage { it.optString("callbackId") == dropped }.getJSONObject("error")
    assertTrue(error.getString("message").startsWith("Часы отключились"))
    host.pump()
    // After one more pump the dropped call must still have exactly one message, so a call is never
    // settled twice.
    assertEquals(1, host.messages.count { it.optString("callbackId") == dropped })
  }

  @Test
  fun phoneLocationPrefersTheNewestThenTheTightestFix() {
    // Without ACCESS_FINE_LOCATION the call rejects.
    assertFalse(host.call("DirectWatch", "phoneLocation").getBoolean("success"))

    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val manager = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    fun fix(provider: String, accuracy: Float, ageMs: Long) = Location(provider).apply {
      latitude = 55.75; longitude = 37.62; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs
    }
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    // fix sets time to now minus the age. Both fixes below override that with one shared now, so
    // their times are exactly equal and the choice falls to accuracy.
    val now = System.currentTimeMillis()
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 20f, 0).apply { time = now })
    manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 5f, 0).apply { time = now })
    val best = host.call("DirectWatch", "phoneLocation").getJSONObject("data")
    assertEquals(5.0, best.getDouble("accuracy"), 0.0)
    // With equal times, the tighter 5 m network fix wins. fresh is false because the result comes
    // from a last-known location.
    assertFalse(best.getBoolean("fresh"))

    // Now the only last-known fix is 600000 ms (10 minutes) old, so the plugin must ask GPS for
    // updates. tick simulates a 30 m fix once a GPS listener exists, and that new fix must win
    // even though it is less accurate.
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5f, 600_000))
    manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
    val fresh = host.call("DirectWatch", "phoneLocation", tick = {
      if (manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()) manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30f, 0))
    })
    assertEquals(30.0, fresh.getJSONObject("data").getDouble("accuracy"), 0.0)
    assertTrue(fresh.getJSONObject("data").getBoolean("fresh"))
  }
}
