/*
 * Sorts distance records by ascending end time. Records whose end instants are equal compare as
 * zero.
 */
package com.evtedor.training

import androidx.health.connect.client.records.DistanceRecord

import java.util.Comparator

class DeviceWorkoutSamplesEndTimeComparator : Comparator<DistanceRecord> {
    override fun compare(a: DistanceRecord, b: DistanceRecord) =
        compareValues(a.endTime, b.endTime)
}
