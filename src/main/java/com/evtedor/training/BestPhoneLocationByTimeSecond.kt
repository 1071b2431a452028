/*
 * Orders locations by fix time ascending, so a newer fix compares as greater.
 */
package com.evtedor.training

internal class BestPhoneLocationByTimeSecond : Comparator<android.location.Location> {
        override fun compare(first: android.location.Location, second: android.location.Location): Int {
          return compareValues(first.time, second.time)
        }
      }
