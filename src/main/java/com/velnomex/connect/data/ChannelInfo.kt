package com.velnomex.connect.data

/**
 * What the picker shows for one catalog channel. [namespace]+[name] identify
 * the channel; [valueType]/[unit] describe the value it holds.
 */
data class ChannelInfo(
    val namespace: String,
    val name: String,
    val valueType: String?,
    val unit: String?,
    val sensitivityClass: String,
    val isContainer: Boolean,
) {
    /**
     * Namespace and name joined by a dot, e.g. "body" + "weight" → "body.weight".
     */
    val dotted: String get() = "$namespace.$name"
}
