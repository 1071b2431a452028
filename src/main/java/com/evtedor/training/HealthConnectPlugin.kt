/*
 * Exposes Health Connect to the web layer: permission status and requests, plus per-day reads of
 * steps, distance, exercise sessions and the apps that wrote them. Each read method parses the day
 * with dayRange, then withClient runs the work on an IO coroutine and settles the call there. The
 * internal readers first check the granted read permissions and return a missingPermissions answer
 * instead of reading. Otherwise they page through every record of a type with readAll and build
 * the JSON. client() caches the Health Connect client once the SDK reports it available.
 */
package com.evtedor.training

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
  /** Health Connect's client: the real one from getOrCreate, or the stand-in a run hands in. */
  var healthConnectClient: HealthConnectClient? = null

  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others, and calls run in parallel
   * on the IO pool.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** One calendar day in the phone's time zone, from start inclusive to end exclusive. */
  class DayRange(val date: LocalDate, zone: ZoneId = ZoneId.systemDefault()) {
    // Both ends come from local midnights, so a day on which the clocks shift spans 23 or 25 hours
    // rather than 24.
    val start: Instant = date.atStartOfDay(zone).toInstant()
    val end: Instant = date.plusDays(1).atStartOfDay(zone).toInstant()
    // A new filter is built on each read.
    val filter: TimeRangeFilter get() = TimeRangeFilter.between(start, end)
  }

  @PluginMethod
  fun authorization(call: PluginCall) {
    // authorizationGrantedPermissions supplies the granted set; when Health Connect is missing,
    // withClient answers available=false instead.
    withClient(call) { client ->
      val granted = authorizationGrantedPermissions(client)
      call.resolve(authorizationResponse(granted))
    }
  }

  @PluginMethod
  fun requestAuthorization(call: PluginCall) {
    if (client() == null) {
      call.resolve(JSObject().put("available", false))
      return
    }
    // The contract's intent asks for exactly PERMISSIONS, and the result comes back to
    // requestAuthorizationResult by its name.
    val intent = PermissionController.createRequestPermissionResultContract().createIntent(context, PERMISSIONS)
    startActivityForResult(call, intent, "requestAuthorizationResult")
  }

  @ActivityCallback
  private fun requestAuthorizationResult(call: PluginCall?, result: ActivityResult) {
    // A call that is no longer saved gets no answer.
    if (call == null) return
    // The activity result itself is not read; granted permissions are queried again, so the answer
    // reflects what the user actually allowed.
    withClient(call) { client ->
      val granted = requestAuthorizationGrantedPermissions(client)
      call.resolve(authorizationResponse(granted))
    }
  }

  @PluginMethod
  fun dailySummary(call: PluginCall) {
    // When dayRange returns null, it has already rejected the call.
    val range = dayRange(call) ?: return
    withClient(call) { client -> call.resolve(dailySummaryResponse(client, range, dailySummaryGrantedPermissions(client))) }
  }

  @PluginMethod
  fun dailyWorkouts(call: PluginCall) {
    val range = dayRange(call) ?: return
    withClient(call) { client -> call.resolve(dailyWorkoutsResponse(client, range, dailyWorkoutsGrantedPermissions(client))) }
  }

  @PluginMethod
  fun dataOrigins(call: PluginCall) {
    val range = dayRange(call) ?: return
    withClient(call) { client -> call.resolve(dataOriginsResponse(client, range, dataOriginsGrantedPermissions(client))) }
  }

  internal suspend fun readHealthConnectDailySummary(
    healthConnectClient: HealthConnectClient,
    range: DayRange,
    granted: Set<String>,
  ): JSObject {
    // Both the steps and distance permissions are needed; otherwise the reply lists the missing
    // ones and nothing is read.
    missingResponse(range, granted, STEPS, DISTANCE)?.let { return it }
    val stepsByOrigin = HashMap<String, Long>()
    // Steps are summed per writing app; e.g. two records of 1000 and 500 from one package give
    // 1500 for that package.
    readAll(healthConnectClient, StepsRecord::class, range.filter).forEach { record ->
      stepsByOrigin.merge(record.metadata.dataOrigin.packageName, record.count, Long::plus)
    }
    // Distance is one total over all apps, with no per-source split.
    val distanceMeters = readAll(healthConnectClient, DistanceRecord::class, range.filter).sumOf { it.distance.inMeters }
    // The unchecked cast lets DailyStepsValueComparator serve as the inner comparator of
    // DailyStepsThenByComparator for these map entries.
    @Suppress("UNCHECKED_CAST")
    val byValue = DailyStepsValueComparator() as Comparator<MutableMap.MutableEntry<String, Long>>
    val sources = stepsByOrigin.entries.sortedWith(DailyStepsThenByComparator(byValue)).map { (packageName, steps) ->
      JSObject().put("packageName", packageName).put("steps", steps)
    }
    // steps is the sum of the per-app totals, so it always equals the sum of stepsBySource.
    return JSObject()
      .put("date", range.date.toString())
      .put("steps", stepsByOrigin.values.sum())
      .put("stepsBySource", JSArray(sources))
      .put("distanceMeters", distanceMeters)
  }

  internal suspend fun readHealthConnectDailyWorkouts(
    healthConnectClient: HealthConnectClient,
    range: DayRange,
    granted: Set<String>,
  ): JSObject {
    // Both the exercise and distance permissions are needed before any session is read.
    missingResponse(range, granted, EXERCISE, DISTANCE)?.let { return it }
    val sessions = readAll(healthConnectClient, ExerciseSessionRecord::class, range.filter)
      .sortedWith(DailyWorkoutsByStartTimeComparator())
    // Each session costs its own paged distance read, so many workouts mean many requests.
    val workouts = sessions.map { session ->
      // The distance the device that recorded the workout wrote inside the session's window.
      val distances = readAll(healthConnectClient, DistanceRecord::class, TimeRangeFilter.between(session.startTime, session.endTime))
        .filter { it.metadata.dataOrigin == session.metadata.dataOrigin }
      // The record list uses one comparator and the samples below use another, both built from the
      // same filtered distances.
      val records = distances.sortedWith(DeviceWorkoutEndTimeComparator()).map { record ->
        JSObject()
          .put("startTime", record.startTime.toString())
          .put("endTime", record.endTime.toString())
          .put("meters", record.distance.inMeters)
      }
      // Cumulative distance at the end of each record, as a track of samples.
      var cumulativeMeters = 0.0
      // Example: records of 400 m and 600 m give samples of 400 and 1000 and a distanceMeters of
      // 1000; a session with no matching records gives 0 and empty arrays.
      val samples = distances.sortedWith(DeviceWorkoutSamplesEndTimeComparator()).map { record ->
        cumulativeMeters += record.distance.inMeters
        JSObject().put("time", record.endTime.toString()).put("meters", cumulativeMeters)
      }
      JSObject()
        .put("id", session.metadata.id)
        .put("title", session.title)
        .put("exerciseType", session.exerciseType)
        .put("startTime", session.startTime.toString())
        .put("endTime", session.endTime.toString())
        .put("packageName", session.metadata.dataOrigin.packageName)
        .put("distanceMeters", cumulativeMeters)
        .put("distanceRecords", JSArray(records))
        .put("distanceSamples", JSArray(samples))
    }
    return JSObject().put("date", range.date.toString()).put("workouts", JSArray(workouts))
  }

  internal suspend fun readHealthConnectDataOrigins(
    healthConnectClient: HealthConnectClient,
    range: DayRange,
    granted: Set<String>,
  ): JSObject {
    // All three read permissions are needed here.
    missingResponse(range, granted, STEPS, DISTANCE, EXERCISE)?.let { return it }
    // A sorted set, so each package appears once and in alphabetical order.
    val origins = sortedSetOf<String>()
    listOf<KClass<out Record>>(StepsRecord::class, DistanceRecord::class, ExerciseSessionRecord::class).forEach { type ->
      readAll(healthConnectClient, type, range.filter).mapTo(origins) { it.metadata.dataOrigin.packageName }
    }
    return JSObject().put("date", range.date.toString()).put("dataOrigins", JSArray(origins.toList()))
  }

  private fun client(): HealthConnectClient? {
    // A client set from outside is used as is, without checking the SDK status.
    healthConnectClient?.let { return it }
    // Any status other than SDK_AVAILABLE, such as an update being required, yields null, and
    // callers then answer available=false.
    if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) return null
    return HealthConnectClient.getOrCreate(context).also { healthConnectClient = it }
  }

  /** Runs the block off the plugin thread; without Health Connect the call answers so. */
  private fun withClient(call: PluginCall, block: suspend (HealthConnectClient) -> Unit) {
    val client = client()
    if (client == null) {
      call.resolve(JSObject().put("available", false))
      return
    }
    // The call settles from this coroutine, after the plugin method has already returned.
    scope.launch {
      try {
        block(client)
      } catch (exception: Exception) {
        // Any exception from the block, including failed Health Connect reads, rejects the call
        // with its message.
        call.reject("Health Connect не ответил: ${exception.message}", exception)
      }
    }
  }

  private fun dayRange(call: PluginCall): DayRange? {
    val date = call.getString("date")
    return try {
      // A missing date is parsed as an empty string, which fails and is rejected like a malformed
      // date.
      DayRange(LocalDate.parse(date ?: ""))
    } catch (exception: DateTimeParseException) {
      call.reject("Нужна дата дня в формате yyyy-MM-dd, получено: $date")
      null
    }
  }

  private fun authorizationResponse(granted: Set<String>): JSObject {
    // allGranted is true once every entry of PERMISSIONS is granted; extra permissions in the set
    // do not matter.
    return JSObject()
      .put("available", true)
      .put("granted", JSArray(granted.sorted()))
      .put("allGranted", granted.containsAll(PERMISSIONS))
  }

  /** The answer of a reader whose read permissions are not all granted, or null when they are. */
  private fun missingResponse(range: DayRange, granted: Set<String>, vararg needed: String): JSObject? {
    // Missing permissions are listed in the order they were passed in.
    val missing = needed.filter { it !in granted }
    if (missing.isEmpty()) return null
    return JSObject()
      .put("date", range.date.toString())
      .put("missingPermissions", JSArray(missing))
      .put("message", "Нет разрешения Health Connect на чтение этих данных.")
  }

  private suspend fun <T : Record> readAll(client: HealthConnectClient, type: KClass<T>, filter: TimeRangeFilter): List<T> {
    val records = mutableListOf<T>()
    var pageToken: String? = null
    // Requests repeat with the last page token until a response carries none, and all pages are
    // held in memory.
    do {
      val response = client.readRecords(ReadRecordsRequest(type, filter, pageToken = pageToken))
      records += response.records
      pageToken = response.pageToken
    } while (pageToken != null)
    return records
  }

  companion object {
    val STEPS = HealthPermission.getReadPermission(StepsRecord::class)
    val DISTANCE = HealthPermission.getReadPermission(DistanceRecord::class)
    val EXERCISE = HealthPermission.getReadPermission(ExerciseSessionRecord::class)

    /** The read permissions the plugin asks for; the manifest declares the same. */
    val PERMISSIONS = setOf(STEPS, DISTANCE, EXERCISE)
  }
}
