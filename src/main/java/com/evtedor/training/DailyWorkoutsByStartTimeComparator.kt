/*
 * Sorts exercise sessions by start time, earliest first. compareValues is applied to the two start
 * instants.
 */
package com.evtedor.training

import androidx.health.connect.client.records.ExerciseSessionRecord

import java.util.Comparator

class DailyWorkoutsByStartTimeComparator : Comparator<ExerciseSessionRecord> {
    override fun compare(a: ExerciseSessionRecord, b: ExerciseSessionRecord) =
        compareValues(a.startTime, b.startTime)
}
