/*
 * Reads the permissions Health Connect has granted this app through its permission controller and
 * returns them as strings.
 */
package com.evtedor.training

import androidx.health.connect.client.HealthConnectClient

internal suspend fun dailyWorkoutsGrantedPermissions(healthConnectClient: HealthConnectClient): Set<String> {
    return healthConnectClient.permissionController.getGrantedPermissions()
}
