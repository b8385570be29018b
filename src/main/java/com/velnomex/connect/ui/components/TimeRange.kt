package com.velnomex.connect.ui.components

/** The span the home-screen counters cover. */
enum class TimeRange { Today, Week, Month, All }
