/*
 * On a tie from the previous comparator, orders byte arrays by the plugin's full hex string of
 * each.
 */
package com.evtedor.training

internal class ClassicHexTieBreaker(
        private val previous: Comparator<ByteArray>,
        private val plugin: DirectWatchPlugin,
      ) : Comparator<ByteArray> {
        override fun compare(first: ByteArray, second: ByteArray): Int {
          val previousComparison = previous.compare(first, second)
          if (previousComparison != 0) return previousComparison
          // A null hex string is compared as "", which sorts before any non-empty string.
          return compareValues(plugin.fullHex(first) ?: "", plugin.fullHex(second) ?: "")
        }
      }
