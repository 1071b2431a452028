/*
 * Hands one location update to a waiting thread: the fix is published through a shared
 * AtomicReference, then the shared latch is counted down so the waiter can read it.
 */
package com.evtedor.training

import android.location.LocationListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class FreshPhoneLocationListener(
        private val result: AtomicReference<android.location.Location?>,
        private val latch: CountDownLatch,
      ) : LocationListener {
        override fun onLocationChanged(location: android.location.Location) {
          // Storing before counting down means a thread released by the latch sees this fix and
          // not an older value. Each later update overwrites the stored fix.
          result.set(location)
          latch.countDown()
        }

        @Deprecated("Deprecated in Android API")
        override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
      }
