/*
 * Builds a one-shot report for the Capacitor web layer: which of a fixed set of health apps are
 * installed, and which paired or connected Bluetooth devices look like watches. detect takes one
 * Bluetooth snapshot, made of bonded devices plus devices connected on GATT, headset and A2DP, and
 * checks each known package. It then filters and merges the two device lists into watch candidates
 * keyed by a hashed address. Manufacturers are guessed from lowercase substrings of the device
 * name. Addresses leave the plugin only masked to their last two octets or as a truncated SHA-256
 * hash. Missing permissions and SecurityExceptions become empty lists or null fields instead of
 * failing the call.
 */
package com.evtedor.training

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The JavaScript side reaches the plugin under this name, and detect is the only method exposed to
 * it.
 */
@CapacitorPlugin(name = "WatchSourceDetector")
class WatchSourceDetectorPlugin : Plugin() {
    @PluginMethod
    fun detect(call: PluginCall) {
        // The snapshot is taken once, so the bluetooth block, the candidates and the reason all
        // describe the same reading.
        val bluetoothSnapshot = bluetoothSnapshot()
        // Every known app yields an entry, installed or not, so this array always has one object
        // per knownHealthApps element.
        val installedHealthApps = knownHealthApps.map { app -> buildHealthAppResponse(app) }
        val watchCandidates = mergeWatchCandidates(
            bondedDevices = bluetoothSnapshot.bondedDevices,
            connectedDevices = bluetoothSnapshot.connectedDevices,
        )
        val payload = JSObject()

        payload.put("detectedAt", Instant.now().toString())
        payload.put("installedHealthApps", JSArray(installedHealthApps))
        // The has* flags need both a package match and installed == true, because uninstalled apps
        // are still listed.
        payload.put(
            "hasHuaweiHealth",
            installedHealthApps.any { item -> item.optString("packageName") == HUAWEI_HEALTH_PACKAGE && item.optBoolean("installed") },
        )
        payload.put(
            "hasHuaweiBridge",
            installedHealthApps.any { item -> item.optString("packageName") in HUAWEI_BRIDGE_SOURCE_PACKAGES && item.optBoolean("installed") },
        )
        // True for any of the four packages in XIAOMI_HEALTH_SOURCE_PACKAGES, including
        // ZEPP_LIFE_PACKAGE, whose sourceKind is "zepp".
        payload.put(
            "hasMiFitness",
            installedHealthApps.any { item -> item.optString("packageName") in XIAOMI_HEALTH_SOURCE_PACKAGES && item.optBoolean("installed") },
        )
        payload.put("bluetooth", bluetoothSnapshot.toJson())
        payload.put("watchCandidates", JSArray(watchCandidates))
        payload.put(
            "reason",
            when {
                // The branches are checked in order. Without the connect permission both device
                // lists are empty, so the candidates are empty too and the permission message is
                // chosen over the generic one.
                watchCandidates.isNotEmpty() -> JSONObject.NULL
                !bluetoothSnapshot.hasBluetoothConnectPermission ->
                    "Нет разрешения BLUETOOTH_CONNECT, поэтому PERFORM ARC не может прочитать список paired/connected часов."
                else -> "Подключенные или paired часы не найдены по Bluetooth-сигналам."
            },
        )

        // Resolves on the calling thread after the profile waits in bluetoothSnapshot. With
        // PROFILE_PROXY_TIMEOUT_SECONDS = 2 and two proxied profiles, a call can block for about
        // four seconds.
        call.resolve(payload)
    }

    /**
     * Reads adapter state and device lists without requesting anything. available and enabled are
     * reported even when the lists stay empty because the adapter is missing or the permission is
     * absent.
     */
    private fun bluetoothSnapshot(): BluetoothSnapshot {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Before Android 12 (S) both checks return true, because these runtime permissions do not
        // exist there.
        val hasConnectPermission = hasBluetoothConnectPermission()
        val hasScanPermission = hasBluetoothScanPermission()
        val bondedDevices = mutableListOf<BluetoothDeviceSnapshot>()
        val connectedDevices = mutableListOf<BluetoothDeviceSnapshot>()

        // Being enabled is not checked, so a disabled adapter is still queried.
        if (adapter != null && hasConnectPermission) {
            try {
                adapter.bondedDevices?.forEach { device ->
                    bondedDevices.add(buildBluetoothDeviceSnapshot(device, source = "bonded"))
                }
            } catch (_: SecurityException) {
                // Keep whatever bonded devices were read before access was denied.
            }

            // A device connected on several profiles is added once per profile. The duplicates are
            // removed by distinctBy when the snapshot is built.
            listOf(
                BluetoothProfile.GATT,
                BluetoothProfile.HEADSET,
                BluetoothProfile.A2DP,
            ).forEach { profile ->
                try {
                    // The manager only answers for GATT; the classic profiles are read through the
                    // adapter's profile proxy. A profile that fails is skipped, the others still count.
                    val devices = if (profile == BluetoothProfile.GATT) {
                        bluetoothManager?.getConnectedDevices(profile)
                    } else {
                        profileConnectedDevices(adapter, profile)
                    }
                    devices?.forEach { device ->
                        connectedDevices.add(buildBluetoothDeviceSnapshot(device, source = "connected"))
                    }
                } catch (_: IllegalArgumentException) {
                    // Skip profiles that can't be queried.
                } catch (_: SecurityException) {
                    // Skip profiles that can't be queried.
                }
            }
        }

        // distinctBy keeps the first entry per hash. Every device whose address could not be read
        // hashes to "unknown", so all of them collapse into one entry.
        return BluetoothSnapshot(
            available = adapter != null,
            enabled = adapter?.isEnabled == true,
            hasBluetoothConnectPermission = hasConnectPermission,
            hasBluetoothScanPermission = hasScanPermission,
            bondedDevices = bondedDevices.distinctBy { item -> item.addressHash },
            connectedDevices = connectedDevices.distinctBy { item -> item.addressHash },
        )
    }

    /**
     * Turns the callback-based profile proxy into a blocking call that returns the connected
     * devices, or an empty list on refusal or timeout.
     */
    private fun profileConnectedDevices(adapter: BluetoothAdapter, profile: Int): List<BluetoothDevice> {
        // The proxy arrives on the main thread; plugin calls run on their own thread and wait for it.
        val devices = LinkedBlockingQueue<List<BluetoothDevice>>()
        // onServiceConnected puts exactly one list, possibly empty, into the queue, and that list
        // is what the waiting poll receives.
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(connectedProfile: Int, proxy: BluetoothProfile) {
                try {
                    // Reading connectedDevices can throw when permission is missing. The empty
                    // list still unblocks the waiter immediately instead of letting it time out.
                    devices.put(proxy.connectedDevices)
                } catch (_: SecurityException) {
                    devices.put(emptyList())
                } finally {
                    // Closing in finally releases the proxy whether or not the read succeeded.
                    adapter.closeProfileProxy(connectedProfile, proxy)
                }
            }

            override fun onServiceDisconnected(disconnectedProfile: Int) = Unit
        }
        // A false return means no callback will come, so the method returns at once instead of
        // waiting out the timeout.
        if (!adapter.getProfileProxy(context, listener, profile)) return emptyList()
        // poll returns null after the timeout, and orEmpty turns that into an empty list.
        return devices.poll(PROFILE_PROXY_TIMEOUT_SECONDS, TimeUnit.SECONDS).orEmpty()
    }

    /**
     * isPackageInstalled is asked again for each app on every detect call; nothing is cached.
     */
    private fun buildHealthAppResponse(app: KnownHealthApp): JSObject {
        return JSObject().apply {
            put("packageName", app.packageName)
            put("label", app.label)
            put("sourceKind", app.sourceKind)
            put("installed", isPackageInstalled(app.packageName))
        }
    }

    /**
     * The name is read once, and both the manufacturer guess and its reason text come from it, so
     * the two always agree.
     */
    private fun buildBluetoothDeviceSnapshot(device: BluetoothDevice, source: String): BluetoothDeviceSnapshot {
        val name = safeDeviceName(device)
        val address = safeDeviceAddress(device)
        // A null or blank address yields the hash "unknown" and a null masked address.
        return BluetoothDeviceSnapshot(
            addressHash = hashBluetoothAddress(address),
            maskedAddress = maskBluetoothAddress(address),
            name = name,
            manufacturerGuess = guessManufacturer(name),
            confidenceReason = manufacturerReason(name, guessManufacturer(name)),
            bondState = safeBondState(device),
            deviceType = safeDeviceType(device),
            source = source,
        )
    }

    /**
     * Keeps only watch-like devices, one per address hash, and prefers a connected reading over a
     * bonded one.
     */
    private fun mergeWatchCandidates(
        bondedDevices: List<BluetoothDeviceSnapshot>,
        connectedDevices: List<BluetoothDeviceSnapshot>,
    ): List<JSObject> {
        // A linked map keeps first-seen order, so candidates come out bonded first, then any
        // connected-only devices.
        val merged = linkedMapOf<String, BluetoothDeviceSnapshot>()

        (bondedDevices + connectedDevices).forEach { device ->
            if (!isWatchCandidate(device)) return@forEach

            val existing = merged[device.addressHash]
            // && binds tighter than ||. Bonded then connected with the same hash replaces the
            // entry; connected then bonded keeps the connected one.
            if (existing == null || existing.source != "connected" && device.source == "connected") {
                merged[device.addressHash] = device
            }
        }

        return merged.values.map { device ->
            JSObject().apply {
                // Unlike BluetoothDeviceSnapshot.toJson, a missing name gets a fallback text here
                // instead of JSON null.
                put("deviceName", device.name ?: "Bluetooth watch")
                put("maskedAddress", device.maskedAddress)
                put("addressHash", device.addressHash)
                put("manufacturerGuess", device.manufacturerGuess)
                put("confidenceReason", device.confidenceReason)
                // connectionState carries the source tag, "bonded" or "connected", of whichever
                // reading won the merge.
                put("connectionState", device.source)
                put("bondState", device.bondState)
                put("deviceType", device.deviceType)
            }
        }
    }

    /**
     * Any recognised manufacturer makes a device a candidate. Otherwise a generic hint is needed,
     * so "Fitness Band 7" qualifies through "band".
     */
    private fun isWatchCandidate(device: BluetoothDeviceSnapshot): Boolean {
        val normalizedName = device.name?.lowercase().orEmpty()
        if (device.manufacturerGuess != "unknown") return true

        return WATCH_NAME_HINTS.any { hint -> normalizedName.contains(hint) }
    }

    /**
     * The first matching branch wins, so a name containing both "zepp" and "mi band" is classified
     * as "zepp". "mi band" only matches with the space.
     */
    private fun guessManufacturer(name: String?): String {
        val normalizedName = name?.lowercase().orEmpty()
        return when {
            normalizedName.contains("huawei") || normalizedName.contains("honor") -> "huawei"
            normalizedName.contains("amazfit") ||
                normalizedName.contains("zepp") ||
                normalizedName.contains("huami") -> "zepp"
            normalizedName.contains("xiaomi") ||
                normalizedName.contains("redmi") ||
                normalizedName.contains("mi band") ||
                normalizedName.contains("mi watch") ||
                normalizedName.contains("mi smart") -> "xiaomi"
            else -> "unknown"
        }
    }

    /**
     * The manufacturer argument is expected to be a guessManufacturer result; any other value
     * falls to the generic text.
     */
    private fun manufacturerReason(name: String?, manufacturer: String): String {
        return when (manufacturer) {
            "huawei" -> "Bluetooth name matches Huawei/Honor watch pattern: ${name ?: "unknown"}"
            "xiaomi" -> "Bluetooth name matches Xiaomi/Redmi/Mi watch pattern: ${name ?: "unknown"}"
            "zepp" -> "Bluetooth name matches Amazfit/Zepp/Huami watch pattern: ${name ?: "unknown"}"
            else -> "Bluetooth device looks like a watch, but manufacturer is unknown."
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The scan permission is only reported in the snapshot; nothing here is gated on it.
     */
    private fun hasBluetoothScanPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Flags 0 is enough for an existence check. On Android 11 and later, packages hidden by
     * package-visibility rules also throw NameNotFoundException and count as not installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Blank names become null, so the fallbacks for a missing name apply to them as well.
     */
    private fun safeDeviceName(device: BluetoothDevice): String? {
        return try {
            device.name?.takeIf { it.isNotBlank() }
        } catch (_: SecurityException) {
            null
        }
    }

    private fun safeDeviceAddress(device: BluetoothDevice): String? {
        return try {
            device.address
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * Like the name and address readers, each field is read on its own, so one denied read nulls
     * only that field.
     */
    private fun safeBondState(device: BluetoothDevice): Int? {
        return try {
            device.bondState
        } catch (_: SecurityException) {
            null
        }
    }

    private fun safeDeviceType(device: BluetoothDevice): Int? {
        return try {
            device.type
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * "12:34:56:78:9A:BC" becomes "XX:XX:XX:XX:9A:BC". Only the last two parts are kept whatever
     * the part count, and a string without a colon becomes "masked".
     */
    private fun maskBluetoothAddress(address: String?): String? {
        if (address.isNullOrBlank()) return null

        val parts = address.split(":")
        if (parts.size < 2) return "masked"

        return "XX:XX:XX:XX:${parts[parts.size - 2]}:${parts.last()}"
    }

    /**
     * Carries the raw, unfiltered device lists, so the bluetooth block in the payload includes
     * non-watch devices.
     */
    private data class BluetoothSnapshot(
        val available: Boolean,
        val enabled: Boolean,
        val hasBluetoothConnectPermission: Boolean,
        val hasBluetoothScanPermission: Boolean,
        val bondedDevices: List<BluetoothDeviceSnapshot>,
        val connectedDevices: List<BluetoothDeviceSnapshot>,
    ) {
        /**
         * Both permission flags are sent so the web side can tell an empty list caused by a
         * missing permission from one with no devices.
         */
        fun toJson(): JSObject {
            return JSObject().apply {
                put("available", available)
                put("enabled", enabled)
                put("hasBluetoothConnectPermission", hasBluetoothConnectPermission)
                put("hasBluetoothScanPermission", hasBluetoothScanPermission)
                put("bondedDevices", JSArray(bondedDevices.map { device -> device.toJson() }))
                put("connectedDevices", JSArray(connectedDevices.map { device -> device.toJson() }))
            }
        }
    }

    /**
     * Holds only derived values: a hash and masked address, never the raw address.
     */
    private data class BluetoothDeviceSnapshot(
        val addressHash: String,
        val maskedAddress: String?,
        val name: String?,
        val manufacturerGuess: String,
        val confidenceReason: String,
        val bondState: Int?,
        val deviceType: Int?,
        val source: String,
    ) {
        /**
         * Null fields are written as JSON null, so every key is always present.
         */
        fun toJson(): JSObject {
            return JSObject().apply {
                put("deviceName", name ?: JSONObject.NULL)
                put("maskedAddress", maskedAddress ?: JSONObject.NULL)
                put("addressHash", addressHash)
                put("manufacturerGuess", manufacturerGuess)
                put("confidenceReason", confidenceReason)
                put("bondState", bondState ?: JSONObject.NULL)
                put("deviceType", deviceType ?: JSONObject.NULL)
                put("source", source)
            }
        }
    }

    /**
     * sourceKind is passed through unchanged; the has* flags go by packageName, not by this value.
     */
    private data class KnownHealthApp(
        val packageName: String,
        val label: String,
        val sourceKind: String,
    )

    companion object {
        /**
         * Uppercasing first makes addresses that differ only in letter case hash the same. The
         * first 8 digest bytes become 16 lowercase hex characters, two per byte even for negative
         * bytes.
         */
        internal fun hashBluetoothAddress(address: String?): String {
            if (address.isNullOrBlank()) return "unknown"

            val digest = MessageDigest.getInstance("SHA-256")
                .digest(address.uppercase().toByteArray(Charsets.UTF_8))
            return digest.take(8).joinToString("") { byte -> "%02x".format(byte) }
        }

        /**
         * This timeout applies to each proxied profile separately.
         */
        private const val PROFILE_PROXY_TIMEOUT_SECONDS = 2L
        private const val HUAWEI_HEALTH_PACKAGE = "com.huawei.health"
        private const val MI_FITNESS_PACKAGE = "com.xiaomi.wearable"
        private const val XIAOMI_HEALTH_PACKAGE = "com.mi.health"
        private const val XIAOMI_HEALTH_GLOBAL_PACKAGE = "com.mi.healthglobal"
        private const val ZEPP_LIFE_PACKAGE = "com.xiaomi.hm.health"
        private const val HEALTH_SYNC_PACKAGE = "nl.appyhapps.healthsync"
        private const val GADGETBRIDGE_PACKAGE = "nodomain.freeyourgadget.gadgetbridge"

        /**
         * The has* flags test membership in these lists, so adding a package here and to
         * knownHealthApps widens a flag.
         */
        private val XIAOMI_HEALTH_SOURCE_PACKAGES = listOf(
            MI_FITNESS_PACKAGE,
            XIAOMI_HEALTH_PACKAGE,
            XIAOMI_HEALTH_GLOBAL_PACKAGE,
            ZEPP_LIFE_PACKAGE,
        )

        private val HUAWEI_BRIDGE_SOURCE_PACKAGES = listOf(
            HEALTH_SYNC_PACKAGE,
            GADGETBRIDGE_PACKAGE,
        )

        /**
         * Lowercase substrings, matched against the lowercased name; any generic word such as
         * "wear" also matches longer words containing it.
         */
        private val WATCH_NAME_HINTS = listOf(
            "watch",
            "band",
            "bracelet",
            "wear",
            "huawei",
            "honor",
            "xiaomi",
            "redmi",
            "amazfit",
            "zepp",
            "huami",
        )

        /**
         * This order is the order of installedHealthApps in the payload.
         */
        private val knownHealthApps = listOf(
            KnownHealthApp(
                packageName = HUAWEI_HEALTH_PACKAGE,
                label = "Huawei Health",
                sourceKind = "huawei",
            ),
            KnownHealthApp(
                packageName = MI_FITNESS_PACKAGE,
                label = "Mi Fitness",
                sourceKind = "xiaomi",
            ),
            KnownHealthApp(
                packageName = XIAOMI_HEALTH_PACKAGE,
                label = "Xiaomi Health",
                sourceKind = "xiaomi",
            ),
            KnownHealthApp(
                packageName = XIAOMI_HEALTH_GLOBAL_PACKAGE,
                label = "Xiaomi Health",
                sourceKind = "xiaomi",
            ),
            KnownHealthApp(
                packageName = ZEPP_LIFE_PACKAGE,
                label = "Zepp Life",
                sourceKind = "zepp",
            ),
            KnownHealthApp(
                packageName = HEALTH_SYNC_PACKAGE,
                label = "Health Sync",
                sourceKind = "huawei-bridge",
            ),
            KnownHealthApp(
                packageName = GADGETBRIDGE_PACKAGE,
                label = "Gadgetbridge",
                sourceKind = "huawei-bridge",
            ),
        )
    }
}
