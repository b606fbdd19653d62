/*
 * Persisted BLE interval and RSSI threshold, copied from the API DTO.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMBleConfiguration(
    val logicalPairCalculationInterval: Int,
    val rssiThreshold: Int
)
