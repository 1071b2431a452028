/*
 * Asks the Health Connect permission controller which permissions this app currently holds,
 * returned as a set of strings.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

internal suspend fun authorizationGrantedPermissions(healthConnectClient: HealthConnectClient): Set<String> {
    return healthConnectClient.permissionController.getGrantedPermissions()
}
