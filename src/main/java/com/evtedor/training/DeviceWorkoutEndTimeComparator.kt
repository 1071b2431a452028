/*
 * Sorts distance records by end time, earliest first. compareValues is applied to each record's
 * end instant.
 */
package com.evtedor.training

import androidx.health.connect.client.records.DistanceRecord

import java.util.Comparator

class DeviceWorkoutEndTimeComparator : Comparator<DistanceRecord> {
    override fun compare(a: DistanceRecord, b: DistanceRecord) =
        compareValues(a.endTime, b.endTime)
}
