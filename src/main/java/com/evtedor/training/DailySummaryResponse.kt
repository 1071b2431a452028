/*
 * A plugin extension that passes the client, the day range and the granted permission set to
 * readHealthConnectDailySummary and returns its JSObject directly.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

import com.getcapacitor.JSObject

internal suspend fun HealthConnectPlugin.dailySummaryResponse(
    healthConnectClient: HealthConnectClient,
    range: HealthConnectPlugin.DayRange,
    granted: Set<String>,
): JSObject {
    return readHealthConnectDailySummary(healthConnectClient, range, granted)
}
