/*
 * Breaks ties of a previous byte-array comparator by the subtype of the first classic activity
 * file ID the plugin parses from each array.
 */
package com.evtedor.training

internal class ClassicSubtypeTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // With no parsed IDs, the key is Int.MAX_VALUE, so such arrays sort after any with a
          // lower subtype.
          val firstKey = plugin.parseClassicActivityFileIds(first).firstOrNull()?.subtype ?: Int.MAX_VALUE
          val secondKey = plugin.parseClassicActivityFileIds(second).firstOrNull()?.subtype ?: Int.MAX_VALUE
          return compareValues(firstKey, secondKey)
        }
      }
