@file:JvmName("MainActivityKt")

package com.bravenex.ufocmonitor

import java.util.UUID

/**
 * Request code matched in onActivityResult.
 */
internal const val REQUEST_ENABLE_BT = 1

/**
 * Standard Bluetooth Serial Port Profile UUID.
 */
val UUID_STRING_WELL_KNOWN_SPP = "00001101-0000-1000-8000-00805F9B34FB"
/** The uuid. */
val myUUID = UUID.fromString(UUID_STRING_WELL_KNOWN_SPP)
