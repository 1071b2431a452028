/*
 * Breaks ties of a previous subscription comparator by the service UUID's string form, giving a
 * deterministic order among subscriptions from different services.
 */
package com.evtedor.training

internal class NotifyCharacteristicServiceUuidTieBreaker(
        private val previous: Comparator<DirectWatchPlugin.NotifyCharacteristicSubscription>,
      ) : Comparator<DirectWatchPlugin.NotifyCharacteristicSubscription> {
        override fun compare(
          first: DirectWatchPlugin.NotifyCharacteristicSubscription,
          second: DirectWatchPlugin.NotifyCharacteristicSubscription,
        ): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // UUIDs are compared as text, so the order is lexicographic over their canonical strings
          // rather than numeric.
          return compareValues(first.serviceUuid.toString(), second.serviceUuid.toString())
        }
      }
