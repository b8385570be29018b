/*
 * Three-valued status; the declaration order Pending, Upcoming, Taken fixes each ordinal.
 */
package com.velnomex.connect.ui.components

public enum class TakenState { Pending, Upcoming, Taken }
