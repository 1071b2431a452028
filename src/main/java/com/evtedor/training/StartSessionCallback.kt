/*
 * Carries a watch session start through its Bluetooth GATT steps. On connect it requests service
 * discovery; once services arrive, it fills the plugin's shared subscription queue and hands
 * control to the plugin to subscribe. Descriptor-write results and characteristic notifications
 * are forwarded to the plugin with the same session, call and didFinish flag. Every connection
 * change updates session.connected and notifies the plugin. Failures at any step go through
 * owner.failStart with the shared didFinish flag.
 */
package com.evtedor.training

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.getcapacitor.PluginCall
import kotlin.jvm.internal.Ref

internal class StartSessionCallback(
      private val session: DirectWatchPlugin.DirectWatchSession,
      private val owner: DirectWatchPlugin,
      private val didFinish: Ref.BooleanRef,
      private val call: PluginCall,
    ) : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A non-success status is treated as a failure whatever newState reports, so the session
        // is marked disconnected before failing the start.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          session.connected = false
          owner.notifySessionStatus()
          owner.failStart(call, didFinish, owner.gattStatusMessage(status))
          return
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          session.connected = true
          owner.notifySessionStatus()
          // Discovery finishes asynchronously in onServicesDiscovered. A SecurityException here
          // means the Bluetooth permission is missing, and the start fails with that reason.
          try {
            gatt.discoverServices()
          } catch (exception: SecurityException) {
            owner.failStart(
              call,
              didFinish,
              "Нет разрешения Bluetooth для чтения сервисов часов.",
              exception,
            )
          }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          session.connected = false
          owner.notifySessionStatus()
          // A disconnect is reported as a start failure only while didFinish is still false. After
          // that, only the status change is published.
          if (!didFinish.element) {
            owner.failStart(call, didFinish, "Часы отключились до завершения PERFORM ARC Sync-сессии.")
          }
        }
      }

      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Without a successful discovery there are no services to subscribe to, so the start fails
        // and nothing is queued.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          owner.failStart(
            call,
            didFinish,
            "Часы подключились, но не отдали список BLE-сервисов: Bluetooth status $status.",
          )
          return
        }
        session.serviceCount = gatt.services.size
        // The queue lives on the plugin and is shared, so it is cleared first to drop entries left
        // from an earlier discovery.
        owner.sessionSubscribeQueue.clear()
        owner.sessionSubscribeQueue.addAll(owner.notificationCharacteristicSubscriptions(gatt.services))
        // Subscribing continues through the plugin. Each descriptor write result returns through
        // onDescriptorWrite below.
        owner.subscribeNext(session, call, didFinish, gatt)
      }

      override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
      ) {
        // The plugin receives the same session, call and finish flag, so it can continue the
        // subscription chain or fail the start.
        owner.handleDescriptorWrite(session, call, didFinish, gatt, descriptor, status)
      }

      @Deprecated("Android keeps this callback for older Bluetooth stacks.")
      override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
      ) {
        // Older stacks deliver the value only on the characteristic object, so it is read from
        // there.
        @Suppress("DEPRECATION")
        owner.handleCharacteristicChanged(session, characteristic, characteristic.value)
      }

      override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
      ) {
        // Newer stacks pass the value directly; both callbacks feed the same handler.
        owner.handleCharacteristicChanged(session, characteristic, value)
      }
    }
