package com.velnomex.connect.ui.screens._shared

/** Where the user's storage lives: the on-device file or a remote storage server. */
enum class StorageOption(val title: String) {
    OnDevice("On this device"),
    OhdCloud("OHD Cloud"),
    SelfHosted("Self-hosted"),
}
