/*
 * Fetches the set of permissions currently granted to the app from the Health Connect permission
 * controller.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

internal suspend fun dailySummaryGrantedPermissions(healthConnectClient: HealthConnectClient): Set<String> {
    return healthConnectClient.permissionController.getGrantedPermissions()
}
