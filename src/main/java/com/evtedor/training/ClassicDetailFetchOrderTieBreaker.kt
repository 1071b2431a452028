/*
 * Breaks ties of a previous byte-array comparator by the plugin's detail fetch order. The order
 * comes from the first file ID that the plugin parses from each array.
 */
package com.evtedor.training

internal class ClassicDetailFetchOrderTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // An array that parses to no IDs gets Int.MAX_VALUE, so it sorts after any array with a
          // lower fetch order.
          val firstKey = plugin.parseClassicActivityFileIds(first).firstOrNull()?.let(plugin::classicActivityDetailFetchOrder) ?: Int.MAX_VALUE
          val secondKey = plugin.parseClassicActivityFileIds(second).firstOrNull()?.let(plugin::classicActivityDetailFetchOrder) ?: Int.MAX_VALUE
          return compareValues(firstKey, secondKey)
        }
      }
