/*
 * Sorts map entries by value, largest first, by swapping the arguments. compareValues ranks null
 * lowest, so null values end up last.
 */
package com.evtedor.training

import java.util.Comparator

class DailyStepsValueComparator : Comparator<MutableMap.MutableEntry<*, Comparable<*>?>> {
    override fun compare(o1: MutableMap.MutableEntry<*, Comparable<*>?>, o2: MutableMap.MutableEntry<*, Comparable<*>?>): Int =
        compareValues(o2.value, o1.value)
}
