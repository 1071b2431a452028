/*
 * Adds a version tie-break to a previous byte-array comparator. It uses the version field of the
 * first classic activity file ID parsed from each array.
 */
package com.evtedor.training

internal class ClassicVersionTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // Without a parsed ID, the version key is Int.MAX_VALUE, placing that array after any
          // with a lower version.
          val firstKey = plugin.parseClassicActivityFileIds(first).firstOrNull()?.version ?: Int.MAX_VALUE
          val secondKey = plugin.parseClassicActivityFileIds(second).firstOrNull()?.version ?: Int.MAX_VALUE
          return compareValues(firstKey, secondKey)
        }
      }
