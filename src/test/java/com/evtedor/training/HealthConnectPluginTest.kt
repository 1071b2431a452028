/*
 * Checks the Health Connect plugin against FakeHealthConnectClient. Records are inserted under
 * chosen origin package names, permissions are granted on the fake permission controller, and the
 * plugin is called through AppHost for one fixed day. Record times are given in hours from the
 * day's start, so it is easy to see where each record falls relative to the day and to the others.
 */
package com.evtedor.training

import android.content.pm.PackageManager
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
  private val host = AppHost()
  private val day = HealthConnectPlugin.DayRange(LocalDate.parse("2026-12-15"))
  private val date = JSONObject().put("date", "2026-12-15")

  /**
   * Converts hours to minutes from the day's start. For example, 8.5 gives 510 minutes, and -5.0
   * gives five hours before the day began.
   */
  private fun at(hours: Double): Instant = day.start.plus(Duration.ofMinutes((hours * 60).toLong()))
  private fun steps(from: Double, count: Long) = StepsRecord(at(from), null, at(from + 1), null, count, Metadata.manualEntry())
  private fun distance(from: Double, to: Double, meters: Double) =
    DistanceRecord(at(from), null, at(to), null, Length.meters(meters), Metadata.manualEntry())
  private fun session(from: Double, title: String) = ExerciseSessionRecord(
    startTime = at(from), startZoneOffset = null, endTime = at(from + 1), endZoneOffset = null,
    metadata = Metadata.manualEntry(), exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, title = title, exerciseRoute = null,
  )

  private fun insert(origin: String, vararg records: Record) = runBlocking {
    // Records inserted after setPackageName carry that package as their data origin, which is how
    // the two sources are told apart.
    host.healthConnect.setPackageName(origin)
    host.healthConnect.insertRecords(records.toList())
  }

  private fun withTwoOrigins() {
    // steps(-5.0, 700) lies before the day, so the expected totals leave it out. That gives 3000
    // steps from Huawei Health and 5000 + 1000 from Mi Health, 9000 in all.
    insert("com.huawei.health", steps(8.0, 3000), distance(8.5, 8.9, 1000.0), distance(8.0, 8.5, 2000.0), session(8.0, "Run"), steps(-5.0, 700))
    insert("com.mi.health", steps(10.0, 5000), steps(12.0, 1000), session(7.0, "Walk"))
    host.permissions.grantPermissions(HealthConnectPlugin.PERMISSIONS)
  }

  private fun JSONArray.strings(field: String) = (0 until length()).map { getJSONObject(it).get(field).toString() }

  @Test
  fun authorizationReportsTheGrantedSet() {
    // Only STEPS is granted, so granted lists just that one and allGranted is false.
    host.permissions.grantPermission(HealthConnectPlugin.STEPS)
    val data = host.call("HealthConnect", "authorization").getJSONObject("data")
    assertEquals(JSONArray(listOf(HealthConnectPlugin.STEPS)).toString(), data.getJSONArray("granted").toString())
    assertFalse(data.getBoolean("allGranted"))
  }

  @Test
  fun requestAuthorizationAsksForThePermissionsAndReadsTheResult() {
    val callbackId = host.send("HealthConnect", "requestAuthorization")
    // From Android 14 on, Health Connect's screen is the platform's permission request.
    var request: ShadowActivity.PermissionsRequest? = null
    // The plugin must raise the permission request by itself, and await polls until the activity
    // records it.
    host.await { request = shadowOf(host.activity).lastRequestedPermission; request != null }
    val asked = request!!.requestedPermissions
    assertEquals(HealthConnectPlugin.PERMISSIONS, asked.toSet())
    // Permissions are granted on the fake controller before the result is delivered, so both
    // sources the plugin could read report them as granted.
    host.permissions.grantPermissions(HealthConnectPlugin.PERMISSIONS)
    host.activity.onRequestPermissionsResult(request!!.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
    val data = host.awaitMessage { it.optString("callbackId") == callbackId }.getJSONObject("data")
    assertTrue(data.getBoolean("allGranted"))
  }

  @Test
  fun dailySummarySumsStepsPerOriginLargestFirst() {
    withTwoOrigins()
    val data = host.call("HealthConnect", "dailySummary", date).getJSONObject("data")
    assertEquals(9000, data.getInt("steps"))
    // Sources are ordered by step count, largest first: Mi Health with 6000, then Huawei Health
    // with 3000.
    assertEquals(listOf("com.mi.health", "com.huawei.health"), data.getJSONArray("stepsBySource").strings("packageName"))
    assertEquals(listOf("6000", "3000"), data.getJSONArray("stepsBySource").strings("steps"))
    // Distance is 2000 + 1000 = 3000 m, all from Huawei Health.
    assertEquals(3000.0, data.getDouble("distanceMeters"), 0.001)
  }

  @Test
  fun dailyWorkoutsAreOrderedWithTheirDistances() {
    withTwoOrigins()
    val workouts = host.call("HealthConnect", "dailyWorkouts", date).getJSONObject("data").getJSONArray("workouts")
    // Walk starts at 7:00 and Run at 8:00, so ordering by start time puts Walk first.
    assertEquals(listOf("Walk", "Run"), workouts.strings("title"))
    val run = workouts.getJSONObject(1)
    // Run (8:00 to 9:00) gets 2000 m from 8:00 to 8:30, then 1000 m from 8:30 to 8:54, in
    // start-time order. The samples accumulate them, giving 2000 and then 3000.
    assertEquals(listOf("2000", "1000"), run.getJSONArray("distanceRecords").strings("meters"))
    assertEquals(listOf("2000", "3000"), run.getJSONArray("distanceSamples").strings("meters"))
    // Walk ends at 8:00, exactly where the first distance starts, and still gets no distance.
    assertEquals(0, workouts.getJSONObject(0).getJSONArray("distanceRecords").length())
  }

  @Test
  fun dataOriginsListsTheAppsThatWroteTheDay() {
    withTwoOrigins()
    val data = host.call("HealthConnect", "dataOrigins", date).getJSONObject("data")
    // Each writing app appears once, even though each wrote several records.
    assertEquals("[\"com.huawei.health\",\"com.mi.health\"]", data.getJSONArray("dataOrigins").toString())
  }

  @Test
  fun readersRefuseWithoutPermissionBadDateOrHealthConnect() {
    insert("com.mi.health", steps(10.0, 5000))
    val missing = host.call("HealthConnect", "dailySummary", date).getJSONObject("data")
    assertFalse(missing.has("steps"))
    // Without permissions the reply still resolves rather than rejecting: it has no steps and
    // lists two missing permissions.
    assertEquals(2, missing.getJSONArray("missingPermissions").length())

    // A date in this dotted form must be rejected.
    val badDate = host.call("HealthConnect", "dailyWorkouts", JSONObject().put("date", "15.12.2026"))
    assertFalse(badDate.getBoolean("success"))

    (host.bridge.getPlugin("HealthConnect").instance as HealthConnectPlugin).healthConnectClient = null
    // With the client set to null, the plugin reports available as false instead of failing.
    assertFalse(host.call("HealthConnect", "dataOrigins", date).getJSONObject("data").getBoolean("available"))
  }
}
