package com.velnomex.connect.data.devices

/** Wire transport of a device. */
enum class DeviceTransport { Ble, Usb, Camera, Network }
