/*
 * Keeps one unique periodic WorkManager job that runs DeviceSyncWorker every 15 minutes while the
 * battery is not low, with no network needed. The job is enabled or cancelled depending on whether
 * DeviceSessionStore holds any session.
 */
package com.velnomex.connect.data.devices

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * WorkManager periodic schedule: one schedule covers all device sessions,
 * running every 15 minutes.
 */
object DeviceSyncScheduler {
    const val WORK_NAME = "ohd-device-sync"

    fun enable(ctx: Context) {
        // Failed runs are retried after delays that grow exponentially from 30 seconds.
        val request =
            PeriodicWorkRequestBuilder<DeviceSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .setRequiresBatteryNotLow(true)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        // KEEP leaves an already scheduled job with this name as it is, so calling enable again
        // does not restart its period.
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun disable(ctx: Context) {
        // Cancels by the same WORK_NAME that enable used.
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
    }

    /** Startup alignment: ensure scheduler state matches persisted sessions. */
    fun applyPersistedPreference(ctx: Context) {
        // Because this reads the store, a store reset after a parse failure also cancels the
        // schedule.
        if (DeviceSessionStore.all(ctx).isNotEmpty()) enable(ctx) else disable(ctx)
    }
}
