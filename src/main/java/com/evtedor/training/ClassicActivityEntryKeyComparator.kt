/*
 * Orders map entries by their String key in natural, case-sensitive order, ignoring the values.
 */
package com.evtedor.training

internal class ClassicActivityEntryKeyComparator : Comparator<Map.Entry<String, *>> {
        override fun compare(first: Map.Entry<String, *>, second: Map.Entry<String, *>): Int {
          return compareValues(first.key, second.key)
        }
      }
