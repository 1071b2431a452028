/*
 * Sorts map entries with a supplied comparator and falls back to ascending key order when that
 * comparator reports a tie.
 */
package com.evtedor.training

import java.util.Comparator

class DailyStepsThenByComparator<K : Comparable<K>, V>(
    private val baseComparator: Comparator<MutableMap.MutableEntry<K, V>>,
) : Comparator<MutableMap.MutableEntry<K, V>> {
    override fun compare(o1: MutableMap.MutableEntry<K, V>, o2: MutableMap.MutableEntry<K, V>): Int {
        // takeIf turns a zero result into null, so the Elvis operator moves on to the keys; for
        // example, equal values with keys 3 and 5 give a negative result.
        return baseComparator.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.key, o2.key)
    }
}
