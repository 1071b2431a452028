/*
 * Connects to a paired watch over Bluetooth LE, subscribes to every characteristic that can notify
 * or indicate, and reports what arrives to the web layer. A start runs as a chain: connectSession
 * opens GATT with a callback, then subscribeNext and handleDescriptorWrite drain the subscription
 * queue one descriptor write at a time. An empty queue resolves the call and saves the watch for
 * background syncs. One BooleanRef per start lets failStart and the final resolve settle the call
 * only once. Incoming values are counted, those made of classic activity file ids are kept, and
 * sessionStatus groups and counts them. phoneLocation is separate: it picks the best last-known or
 * freshly requested phone position.
 */
package com.evtedor.training

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

@CapacitorPlugin(name = "DirectWatch")
class DirectWatchPlugin : Plugin() {
  /**
   * Mutable state of one connection; each start replaces the object rather than resetting it.
   */
  class DirectWatchSession(val addressHash: String, val deviceName: String?) {
    var connected = false
    var serviceCount = 0
    var gatt: BluetoothGatt? = null
    val subscribedCharacteristics = mutableListOf<String>()
    var notificationCount = 0
    /**
     * Copies of the notification payloads that parsed as classic activity file ids, in arrival
     * order.
     */
    val classicActivityPayloads = mutableListOf<ByteArray>()
  }

  class NotifyCharacteristicSubscription(val serviceUuid: UUID, val characteristic: BluetoothGattCharacteristic)

  /** One classic activity file id; files equal in the first four fields group together. */
  data class ClassicActivityFileSummary(val type: Int, val subtype: Int, val detailType: Int, val version: Int, val timezone: Int = 0)

  internal var session: DirectWatchSession? = null
  /**
   * Subscriptions still to be written for the current start; subscribeNext takes them from the
   * front.
   */
  internal val sessionSubscribeQueue = ArrayDeque<NotifyCharacteristicSubscription>()
  /**
   * An application context is kept so the finished start can save the sync config after this
   * method has returned.
   */
  private var sessionContext: Context? = null

  @PluginMethod
  fun startSession(call: PluginCall) {
    val addressHash = call.getString("addressHash")
    // A blank hash is rejected before any earlier session is closed.
    if (addressHash.isNullOrBlank()) {
      call.reject("Не указаны часы: нужен addressHash из detect.")
      return
    }
    connectSession(context, addressHash, call)
  }

  @PluginMethod
  fun sessionStatus(call: PluginCall) {
    call.resolve(sessionStatus())
  }

  /** Connects the watch whose address hashes to addressHash; the call settles once. */
  internal fun connectSession(context: Context, addressHash: String, call: PluginCall) {
    // Shared with the GATT callback and every failure path; once it is true, later failures and
    // the final resolve are ignored.
    val didFinish = Ref.BooleanRef()
    // A new start ends the session before it.
    session?.gatt?.close()
    // Cleared first, so status reads report no session while the device is looked up.
    session = null
    val device = try {
      findDevice(context, addressHash)
    } catch (exception: SecurityException) {
      failStart(call, didFinish, "Нет разрешения BLUETOOTH_CONNECT для подключения к часам.", exception)
      return
    }
    if (device == null) {
      failStart(call, didFinish, "Часы не найдены среди paired/connected Bluetooth-устройств.")
      return
    }
    sessionContext = context.applicationContext
    // Reading the name can itself throw SecurityException; the session then simply has no name.
    val started = DirectWatchSession(addressHash, try { device.name } catch (_: SecurityException) { null })
    session = started
    // autoConnect is false, so this is a direct connect attempt over LE only; StartSessionCallback
    // drives the rest of the start.
    started.gatt = device.connectGatt(context, false, StartSessionCallback(started, this, didFinish, call), BluetoothDevice.TRANSPORT_LE)
  }

  private fun findDevice(context: Context, addressHash: String): BluetoothDevice? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null
    // Bonded devices come first and connected GATT devices after them; a device in both lists
    // appears twice, but firstOrNull still returns a single match.
    val devices = manager.adapter?.bondedDevices.orEmpty() + manager.getConnectedDevices(BluetoothProfile.GATT)
    // Only hashes are compared, so addressHash must come from
    // WatchSourceDetectorPlugin.hashBluetoothAddress.
    return devices.firstOrNull { WatchSourceDetectorPlugin.hashBluetoothAddress(it.address) == addressHash }
  }

  fun notifySessionStatus() {
    notifyListeners("sessionStatus", sessionStatus())
  }

  /** Rejects the start once; later failures of the same start are ignored. */
  fun failStart(call: PluginCall, didFinish: Ref.BooleanRef, message: String, exception: Exception? = null) {
    if (didFinish.element) return
    didFinish.element = true
    // This ends the connection whose start failed; before a session exists there is nothing to
    // close.
    session?.gatt?.close()
    call.reject(message, exception)
  }

  fun gattStatusMessage(status: Int): String {
    return when (status) {
      // Statuses 8 and 133 get the specific text their messages name; any other status is quoted
      // as a number.
      8 -> "Часы не ответили вовремя (Bluetooth status 8, timeout)."
      133 -> "Не удалось подключиться к часам (Bluetooth status 133, GATT_ERROR)."
      else -> "Не удалось подключиться к часам: Bluetooth status $status."
    }
  }

  fun notificationCharacteristicSubscriptions(services: List<BluetoothGattService>): List<NotifyCharacteristicSubscription> {
    val notifying = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
    // sortedWith is stable and the innermost comparator reports every pair as equal, so
    // subscriptions the tie-breakers cannot order keep their service-then-characteristic discovery
    // order.
    return services
      .flatMap { service ->
        service.characteristics
          .filter { it.properties and notifying != 0 }
          .map { NotifyCharacteristicSubscription(service.uuid, it) }
      }
      .sortedWith(NotifyCharacteristicUuidTieBreaker(NotifyCharacteristicServiceUuidTieBreaker { _, _ -> 0 }))
  }

  /** Subscribes the next queued characteristic; an empty queue finishes the start. */
  fun subscribeNext(session: DirectWatchSession, call: PluginCall, didFinish: Ref.BooleanRef, gatt: BluetoothGatt) {
    // A start that has already failed or finished stops the chain here.
    if (didFinish.element) return
    val next = sessionSubscribeQueue.removeFirstOrNull()
    if (next == null) {
      didFinish.element = true
      // Saved only after every subscription succeeded, so the background service reconnects only
      // to a watch that completed a start.
      sessionContext?.let { DirectWatchSyncCoordinator.saveNativeSyncConfig(it, session.addressHash, session.deviceName) }
      call.resolve(sessionStatus())
      notifySessionStatus()
      return
    }
    val characteristic = next.characteristic
    val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
    // A characteristic with both properties gets notifications; indication is used only when
    // notify is absent.
    val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
      BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    } else {
      BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    }
    val written = try {
      // Without the configuration descriptor, or if the local notification flag cannot be set, no
      // write is attempted and the start fails below.
      if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
        false
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On Android 13 and later, whether the write started is reported as a status code; older
        // versions return a boolean.
        gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
      } else {
        @Suppress("DEPRECATION")
        descriptor.setValue(value) && gatt.writeDescriptor(descriptor)
      }
    } catch (exception: SecurityException) {
      failStart(call, didFinish, "Нет разрешения Bluetooth для подписки на уведомления часов.", exception)
      return
    }
    // On success nothing more happens here; handleDescriptorWrite continues the chain when the
    // watch answers.
    if (!written) {
      failStart(call, didFinish, "Часы не дали подписаться на характеристику ${characteristic.uuid}.")
    }
  }

  fun handleDescriptorWrite(
    session: DirectWatchSession,
    call: PluginCall,
    didFinish: Ref.BooleanRef,
    gatt: BluetoothGatt,
    descriptor: BluetoothGattDescriptor,
    status: Int,
  ) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      failStart(call, didFinish, "Часы не включили уведомления ${descriptor.characteristic.uuid}: Bluetooth status $status.")
      return
    }
    // Recorded only after the watch confirmed the write, so the list holds only subscriptions that
    // took effect.
    session.subscribedCharacteristics.add(descriptor.characteristic.uuid.toString())
    subscribeNext(session, call, didFinish, gatt)
  }

  fun handleCharacteristicChanged(session: DirectWatchSession, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
    val bytes = value ?: ByteArray(0)
    // Every notification is counted, including a null value treated as empty; the bytes are copied
    // before being stored, so the kept payload does not share the array passed in.
    session.notificationCount++
    if (parseClassicActivityFileIds(bytes).isNotEmpty()) session.classicActivityPayloads.add(bytes.copyOf())
    notifyListeners(
      "characteristicChanged",
      JSObject()
        .put("serviceUuid", characteristic.service?.uuid?.toString())
        .put("characteristicUuid", characteristic.uuid.toString())
        .put("hex", fullHex(bytes)),
    )
  }

  /**
   * A payload of classic activity file ids is a whole number of 7-byte ids. Each id: a 4-byte
   * little-endian timestamp, the signed timezone (quarter hours), the version, then a flags
   * byte: type in bit 7, subtype in bits 6-2, detailType in bits 1-0.
   */
  fun parseClassicActivityFileIds(bytes: ByteArray): List<ClassicActivityFileSummary> {
    // Example: 14 bytes give two ids, while 10 bytes or an empty payload give none.
    if (bytes.isEmpty() || bytes.size % 7 != 0) return emptyList()
    return bytes.toList().chunked(7).map { id ->
      val flags = id[6].toInt() and 0xff
      // Example: a flags byte 0xC5 gives type 1, subtype 17 and detailType 1, and a timezone byte
      // 0xF8 stays signed and gives -8. The four timestamp bytes are not read.
      ClassicActivityFileSummary(
        type = flags shr 7,
        subtype = (flags and 0x7f) shr 2,
        detailType = flags and 0x03,
        version = id[5].toInt() and 0xff,
        timezone = id[4].toInt(),
      )
    }
  }

  /** Summaries (detailType 1) are fetched first, then details (0), then the rest. */
  fun classicActivityDetailFetchOrder(id: ClassicActivityFileSummary): Int {
    // Used as a sort key, so lower values sort first.
    return when (id.detailType) {
      1 -> 0
      0 -> 1
      else -> 2
    }
  }

  /**
   * Two lowercase hex digits per byte, e.g. bytes 0x0A and 0xFF give "0aff"; null gives null.
   */
  fun fullHex(bytes: ByteArray?): String? = bytes?.joinToString("") { "%02x".format(it) }

  private fun sessionStatus(): JSObject {
    // Without a session, only connected=false is reported.
    val current = session ?: return JSObject().put("connected", false)
    // Payloads are ordered by a chain of comparators, each wrapping the next and handed this
    // plugin; the innermost treats every pair as equal.
    val payloads = current.classicActivityPayloads.sortedWith(
      ClassicHexTieBreaker(
        ClassicDetailFetchOrderTieBreaker(
          ClassicVersionTieBreaker(
            ClassicTimezoneTieBreaker(ClassicSubtypeTieBreaker(ClassicTypeTieBreaker({ _, _ -> 0 }, this), this), this),
            this,
          ),
          this,
        ),
        this,
      ),
    )
    // Every id in every stored payload is grouped by ClassicActivityFileKeyGrouping and counted
    // per key, and the entries are then sorted into key/count objects.
    val counts = ClassicActivityFileKeyGrouping(payloads.flatMap(::parseClassicActivityFileIds)).eachCount()
      .entries.sortedWith(ClassicActivityEntryKeyComparator())
      .map { (key, count) -> JSObject().put("key", key).put("count", count) }
    return JSObject()
      .put("connected", current.connected)
      .put("addressHash", current.addressHash)
      .put("deviceName", current.deviceName)
      .put("serviceCount", current.serviceCount)
      .put("subscribedCharacteristics", JSArray(current.subscribedCharacteristics))
      .put("notificationCount", current.notificationCount)
      .put("classicActivityFiles", JSArray(payloads.map { fullHex(it) }))
      .put("classicActivityFileCounts", JSArray(counts))
  }

  @PluginMethod
  fun phoneLocation(call: PluginCall) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Either the coarse or the fine location permission is enough.
    if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
      call.reject("Нет разрешения на геолокацию телефона.")
      return
    }
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = manager.getProviders(true)
    // Only enabled providers are asked, and a provider with no last location is dropped.
    val lastKnown = providers.mapNotNull { manager.getLastKnownLocation(it) }
    val best = lastKnown.maxWithOrNull(BestPhoneLocationByAccuracyFirst(BestPhoneLocationByTimeFirst()))
    // A best last location at most two minutes old (120000 ms) answers at once and is marked not
    // fresh; otherwise fresh updates are requested.
    if (best != null && System.currentTimeMillis() - best.time <= FRESH_LOCATION_MS) {
      call.resolve(locationResponse(best, fresh = false))
      return
    }
    val result = AtomicReference<Location?>()
    if (providers.isNotEmpty()) {
      // All listeners share one result holder and one latch counting from 1, so the wait ends when
      // the latch reaches zero or after 15 seconds.
      val latch = CountDownLatch(1)
      // A listener serves one provider at a time, so each provider gets its own.
      val listeners = providers.map { provider ->
        FreshPhoneLocationListener(result, latch).also {
          manager.requestLocationUpdates(provider, 0L, 0f, it, Looper.getMainLooper())
        }
      }
      latch.await(FRESH_LOCATION_WAIT_MS, TimeUnit.MILLISECONDS)
      // Updates are removed whether or not a location arrived, so no listener stays registered
      // after the call.
      listeners.forEach(manager::removeUpdates)
    }
    val freshFix = result.get()
    // The fresh location competes with the last-known ones under the second pair of comparators;
    // fresh is true only when that exact object wins.
    val chosen = (lastKnown + listOfNotNull(freshFix))
      .maxWithOrNull(BestPhoneLocationByAccuracySecond(BestPhoneLocationByTimeSecond()))
    // Null only when no provider had a last location and no fresh one arrived.
    if (chosen == null) {
      call.reject("Телефон не отдал координаты: нет ни сохранённой, ни свежей геопозиции.")
      return
    }
    call.resolve(locationResponse(chosen, fresh = chosen === freshFix))
  }

  private fun locationResponse(location: Location, fresh: Boolean): JSObject {
    return JSObject()
      .put("latitude", location.latitude)
      .put("longitude", location.longitude)
      .put("accuracy", location.accuracy.toDouble())
      .put("time", location.time)
      .put("provider", location.provider)
      .put("fresh", fresh)
  }

  companion object {
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * or indications on.
     */
    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private const val FRESH_LOCATION_MS = 2 * 60 * 1000L
    private const val FRESH_LOCATION_WAIT_MS = 15_000L
  }
}
