package com.velnomex.connect.data.devices

/** Calibration state of the values a device produces. */
enum class Calibration { Raw, Calibrated, Both }
