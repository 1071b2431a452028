/*
 * Orders locations by fix time in epoch milliseconds, so a later fix compares greater.
 */
package com.evtedor.training

internal class BestPhoneLocationByTimeFirst : Comparator<android.location.Location> {
        override fun compare(first: android.location.Location, second: android.location.Location): Int {
          return compareValues(first.time, second.time)
        }
      }
