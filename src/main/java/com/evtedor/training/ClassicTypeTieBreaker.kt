/*
 * Breaks ties of a previous byte-array comparator by the type of the first classic activity file
 * ID that the plugin parses from each array.
 */
package com.evtedor.training

internal class ClassicTypeTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // An unparseable array gets Int.MAX_VALUE and so lands after any array with a lower
          // type.
          val firstKey = plugin.parseClassicActivityFileIds(first).firstOrNull()?.type ?: Int.MAX_VALUE
          val secondKey = plugin.parseClassicActivityFileIds(second).firstOrNull()?.type ?: Int.MAX_VALUE
          return compareValues(firstKey, secondKey)
        }
      }
