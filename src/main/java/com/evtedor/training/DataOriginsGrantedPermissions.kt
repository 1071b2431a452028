/*
 * Returns the set of permissions the Health Connect permission controller reports as granted to
 * this app.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

internal suspend fun dataOriginsGrantedPermissions(healthConnectClient: HealthConnectClient): Set<String> {
    return healthConnectClient.permissionController.getGrantedPermissions()
}
