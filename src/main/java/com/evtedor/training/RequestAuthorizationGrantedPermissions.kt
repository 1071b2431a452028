/*
 * Queries the Health Connect permission controller and returns the permissions currently granted
 * to this app.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

internal suspend fun requestAuthorizationGrantedPermissions(healthConnectClient: HealthConnectClient): Set<String> {
    return healthConnectClient.permissionController.getGrantedPermissions()
}
