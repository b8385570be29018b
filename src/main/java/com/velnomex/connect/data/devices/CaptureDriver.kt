package com.velnomex.connect.data.devices

/**
 * A one-shot input capturer that turns an artifact (a photo, a scan, a sound
 * clip) into readings. Distinct from [DevicePlugin]: it holds no running
 * relationship with a device.
 */
interface CaptureDriver {
    /**
     * Its id is the key DeviceRegistry.registerCapture files this driver under.
     */
    fun descriptor(): DeviceDescriptor

    /** Interpret [input] and return normalised readings. */
    suspend fun read(input: CaptureInput): List<Reading>
}
