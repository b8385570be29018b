package com.velnomex.connect.data.devices

/**
 * Capability record for a device source: its role, transport, the event types
 * it produces, its calibration, and the credential and config fields it
 * declares.
 *
 * [credentials] declares what a device needs at pairing time; [config] is optional
 * additional configuration.
 */
data class DeviceDescriptor(
    val id: String,
    val name: String,
    val role: DeviceRole,
    val transport: DeviceTransport,
    val producesEventTypes: List<String> = emptyList(),
    val calibration: Calibration = Calibration.Calibrated,
    val credentials: List<CredentialField> = emptyList(),
    val config: List<ConfigField> = emptyList(),
)
