package com.velnomex.connect.data

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import androidx.core.content.ContextCompat

import java.security.SecureRandom
import java.util.UUID

/**
 * The BLE beacon for the emergency flow.
 *
 * The beacon carries only an opaque BLE service-data payload — no personal data.
 *
 * Every BLE call is best-effort: no adapter, BLE off, LE advertising unsupported,
 * or the BLUETOOTH_ADVERTISE permission missing ⇒ we just don't beacon.
 */
object EmergencyBeaconController {
    private const val TAG = "OhdBeacon"

    /** 128-bit service UUID that marks an OHD Connect beacon. */
    val OHD_EMERGENCY_SERVICE_UUID: UUID =
        UUID.fromString("6f686465-0000-4f48-4400-000000000e01")

    private val rng = SecureRandom()

    /**
     * This is written from the advertise callbacks as well as from start() and stop(), and read by
     * callers.
     */
    @Volatile
    var advertising: Boolean = false
        private set

    private var advertiser: BluetoothLeAdvertiser? = null
    private var callback: AdvertiseCallback? = null

    /**
     * The runtime permission a beacon needs. `BLUETOOTH_ADVERTISE` exists only on API
     * 31+; on older APIs no extra permission is reported.
     */
    fun requiredPermission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_ADVERTISE
        } else {
            null
        }

    /** True when we may advertise on this device right now. */
    fun hasPermission(ctx: Context): Boolean {
        // A null permission means API below 31, so there is nothing to check.
        val perm = requiredPermission() ?: return true
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Start advertising the opaque OHD Connect beacon. Needs `BLUETOOTH_ADVERTISE`
     * on API 31+. Returns true when already advertising or when advertising was
     * started; any failure is logged and returns false.
     */
    fun start(ctx: Context): Boolean {
        // This avoids registering a second callback while one advertisement is live or still
        // starting (its callback kept, onStartSuccess not yet called).
        if (advertising || callback != null) return true

        if (!hasPermission(ctx)) {
            Log.i(TAG, "beacon: permission missing, not advertising")
            return false
        }

        val adapter: BluetoothAdapter? =
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.i(TAG, "beacon: bluetooth off/unavailable")
            return false
        }
        val adv = adapter.bluetoothLeAdvertiser
        if (adv == null) {
            Log.i(TAG, "beacon: LE advertising unsupported")
            return false
        }

        // The beacon is non-connectable, so nothing can open a connection to it. Low-power mode
        // and low TX power keep the battery cost small.
        val settings =
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                .setConnectable(false)
                .build()

        // 8 random opaque bytes — a nonce, not identity.
        val opaque = ByteArray(8).also { rng.nextBytes(it) }

        // The beacon carries no device name: just the service UUID + nonce bytes.
        val data =
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(OHD_EMERGENCY_SERVICE_UUID))
                .addServiceData(ParcelUuid(OHD_EMERGENCY_SERVICE_UUID), opaque)
                .build()

        val cb =
            object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                    advertising = true
                    Log.i(TAG, "beacon: advertising")
                }

                override fun onStartFailure(errorCode: Int) {
                    advertising = false
                    // Dropped so that a later start() tries again.
                    callback = null
                    Log.w(TAG, "beacon: start failed ($errorCode)")
                }
            }

        // The result arrives asynchronously. True here only means the request was issued. The
        // advertising flag stays false until onStartSuccess, and onStartFailure resets it.
        return try {
            adv.startAdvertising(settings, data, cb)
            // These are kept so stop() can pass the same callback instance to stopAdvertising.
            // They are stored only after the call returns without throwing.
            advertiser = adv
            callback = cb
            // `advertising` flips to true asynchronously in onStartSuccess(); we
            // report the attempt's best-known state now.
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "beacon: SecurityException", e)
            false
        }
    }

    /** Withdraw the beacon. Idempotent and safe to call when not advertising. */
    fun stop() {
        val adv = advertiser
        val cb = callback
        if (adv != null && cb != null) {
            try {
                adv.stopAdvertising(cb)
            } catch (_: Throwable) {
                // Already stopped / adapter gone — fine.
            }
        }
        // State is cleared even if stopAdvertising threw, so a later start() begins fresh.
        advertiser = null
        callback = null
        advertising = false
    }

    /**
     * Reconcile advertising with [cfg]: beacon only when the feature is on AND the
     * BLE-beacon toggle is on; otherwise withdraw.
     */
    fun apply(ctx: Context, cfg: EmergencyConfig) {
        // Both flags must be on. Any other combination withdraws the beacon.
        if (cfg.featureEnabled && cfg.bleBeacon) {
            start(ctx)
        } else {
            stop()
        }
    }
}
