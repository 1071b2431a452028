/*
 * Adds a tie-break by timezone to a previous byte-array comparator. It uses the timezone of the
 * first classic activity file ID the plugin parses.
 */
package com.evtedor.training

internal class ClassicTimezoneTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // Arrays yielding no file ID fall back to Int.MAX_VALUE and sort after those with any
          // lower timezone value.
          val firstKey = plugin.parseClassicActivityFileIds(first).firstOrNull()?.timezone ?: Int.MAX_VALUE
          val secondKey = plugin.parseClassicActivityFileIds(second).firstOrNull()?.timezone ?: Int.MAX_VALUE
          return compareValues(firstKey, secondKey)
        }
      }
