/*
 * Adds a tie-break on the characteristic UUID's string form to a previous subscription comparator,
 * so the resulting order stays stable.
 */
package com.evtedor.training

internal class NotifyCharacteristicUuidTieBreaker(
        private val previous: Comparator<DirectWatchPlugin.NotifyCharacteristicSubscription>,
      ) : Comparator<DirectWatchPlugin.NotifyCharacteristicSubscription> {
        override fun compare(
          first: DirectWatchPlugin.NotifyCharacteristicSubscription,
          second: DirectWatchPlugin.NotifyCharacteristicSubscription,
        ): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // String comparison of the UUIDs gives lexicographic order over their canonical text,
          // not the numeric order of UUID.
          return compareValues(first.characteristic.uuid.toString(), second.characteristic.uuid.toString())
        }
      }
