/*
 * Wraps a previous location comparator and breaks its ties by accuracy, ranking the tighter fix
 * higher. For example, 3 m against 10 m gives compareValues(-3, -10) > 0.
 */
package com.evtedor.training

internal class BestPhoneLocationByAccuracySecond(
        private val previous: Comparator<android.location.Location>,
      ) : Comparator<android.location.Location> {
        override fun compare(first: android.location.Location, second: android.location.Location): Int {
          val previousComparison = previous.compare(first, second)
          // Accuracy is consulted only when the previous comparator returns zero.
          if (previousComparison != 0) return previousComparison
          // Negated so that a smaller accuracy radius ranks higher.
          return compareValues(-first.accuracy, -second.accuracy)
        }
      }
