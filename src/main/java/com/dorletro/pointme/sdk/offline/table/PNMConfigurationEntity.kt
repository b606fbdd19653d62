/*
 * Room table row for one stored configuration: thresholds and demo settings are plain columns, and
 * the logger and BLE settings are flattened into the same row through @Embedded.
 */
package com.dorletro.pointme.sdk.offline.table

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle
import com.dorletro.pointme.sdk.offline.entity.PNMLogger

@Entity(tableName = "pnm_configuration")
data class PNMConfigurationEntity (
    val positionChangeThreshold: Int,
    val pitchRotationThreshold: Int,
    val azimuthRotationThreshold: Int,
    val azimuthDeviation: Int,
    val demoMode: Boolean,
    val demoCoordinates: String,

    @Embedded val logger: PNMLogger,

    @Embedded val bleConfiguration: PNMBleConfiguration,

    val bleScanAngles: MutableList<PNMBleScanAngle>
) {
    /**
     * Declared in the body, so callers build an entity without an id and data-class equality
     * ignores it; left at 0, Room assigns a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
}
