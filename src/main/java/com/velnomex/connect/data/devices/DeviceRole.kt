package com.velnomex.connect.data.devices

/** Declared directionality. */
enum class DeviceRole { Source, Sink, Both }
