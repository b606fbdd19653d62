package com.dorletro.pointme.sdk.offline.table

import com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle
import com.dorletro.pointme.sdk.offline.entity.PNMLogger

data class PNMConfigurationEntity (
    val positionChangeThreshold: Int,
    val pitchRotationThreshold: Int,
    val azimuthRotationThreshold: Int,
    val azimuthDeviation: Int,
    val demoMode: Boolean,
    val demoCoordinates: String,

    val logger: PNMLogger,

    val bleConfiguration: PNMBleConfiguration,

    val bleScanAngles: MutableList<PNMBleScanAngle>
) {
    /**
     * Declared outside the constructor, so the generated equals, hashCode, toString and copy
     * ignore it; two entities that differ only in id compare equal.
     */
    var id: Long = 0L
}
