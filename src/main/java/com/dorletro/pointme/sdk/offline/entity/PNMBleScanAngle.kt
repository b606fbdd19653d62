/*
 * Persisted copy of one API BLE scan angle, field for field.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMBleScanAngle(
    val id: Int,
    val start: Int,
    val end: Int,
    val mid: Int
)
