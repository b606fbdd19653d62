/*
 * Converts the server configuration DTO to and from its Room row field by field, with one helper
 * pair for each nested part: logger, BLE settings and scan angles. The DAO calls
 * toPNMServerConfigurationEntity before inserting and toPNMServerConfiguration after reading, so a
 * round trip gives back the same values. The DTO side is built with a no-arg constructor and
 * filled in apply blocks, while the row side uses immutable data classes. Entity types are
 * imported under aliases because they share simple names with the DTO types.
 */
package com.dorletro.pointme.sdk.offline.mapper

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration
import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration
import com.dorletro.pointme.sdk.offline.entity.PNMLogger
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity
import com.dorletro.pointme.sdk.offline.entity.PNMBleConfiguration as PNMBleConfigurationEntity
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle as PNMBleScanAngleEntity

object PNMMapper {

    /**
     * Copies each scalar field straight across, with isDemoMode becoming demoMode; the nested
     * logger, BLE settings and scan-angle array are each converted by their own helper below.
     */
    fun toPNMServerConfigurationEntity(configuration: PNMServerConfiguration): PNMConfigurationEntity =
        PNMConfigurationEntity(
            positionChangeThreshold = configuration.positionChangeThreshold,
            pitchRotationThreshold = configuration.pitchRotationThreshold,
            azimuthRotationThreshold = configuration.azimuthRotationThreshold,
            azimuthDeviation = configuration.azimuthDeviation,
            demoMode = configuration.isDemoMode,
            demoCoordinates = configuration.demoCoordinates,
            logger = toPNMLoggerEntity(configuration.logger),
            bleConfiguration = toPNMBleConfigurationEntity(configuration.bleConfiguration),
            bleScanAngles = toPNMBleScanAngleListEntity(configuration.bleScanAngles)
        )

    /**
     * Reverse of the entity conversion: it starts from a default DTO and overwrites fields, so any
     * DTO field with no entity counterpart keeps its constructor default.
     */
    fun toPNMServerConfiguration(configurationEntity: PNMConfigurationEntity): PNMServerConfiguration =
        PNMServerConfiguration().apply {
            positionChangeThreshold = configurationEntity.positionChangeThreshold
            pitchRotationThreshold = configurationEntity.pitchRotationThreshold
            azimuthRotationThreshold = configurationEntity.azimuthRotationThreshold
            azimuthDeviation = configurationEntity.azimuthDeviation
            isDemoMode = configurationEntity.demoMode
            demoCoordinates = configurationEntity.demoCoordinates
            logger = toPNMLogger(configurationEntity.logger)
            bleConfiguration = toPNMBleConfiguration(configurationEntity.bleConfiguration)
            bleScanAngles = toPNMBleScanAngleList(configurationEntity.bleScanAngles)
        }

    //----------------------------------------------------------------------------------------------
    // PNMLogger
    //----------------------------------------------------------------------------------------------

    fun toPNMLoggerEntity(logger: PNMServerConfiguration.Logger) =
        PNMLogger(logger.logLevel, logger.logThreshold)

    /**
     * Called only from toPNMServerConfiguration; the opposite direction, toPNMLoggerEntity, is
     * public.
     */
    private fun toPNMLogger(logger: PNMLogger) =
        PNMServerConfiguration.Logger().apply {
            logLevel = logger.logLevel
            logThreshold = logger.logThreshold
        }

    //----------------------------------------------------------------------------------------------
    // PNMBleConfiguration
    //----------------------------------------------------------------------------------------------

    fun toPNMBleConfigurationEntity(configuration: PNMBleConfiguration) = PNMBleConfigurationEntity(
        logicalPairCalculationInterval = configuration.logicalPairCalculationInterval,
        rssiThreshold = configuration.rssiThreshold
    )

    /**
     * Builds a fresh DTO and copies both BLE values, undoing toPNMBleConfigurationEntity.
     */
    private fun toPNMBleConfiguration(configuration: PNMBleConfigurationEntity) =
        PNMBleConfiguration().apply {
            logicalPairCalculationInterval = configuration.logicalPairCalculationInterval
            rssiThreshold = configuration.rssiThreshold
        }

    //----------------------------------------------------------------------------------------------
    // PNMBleScanAngle
    //----------------------------------------------------------------------------------------------

    fun toPNMBleScanAngleListEntity(bleScanAngles: Array<PNMBleScanAngle>) =
        mutableListOf<PNMBleScanAngleEntity>().apply {
            // Order is kept element by element, so the angle at array index i lands at list index
            // i; an empty array gives an empty list.
            bleScanAngles.forEach {
                add(toPNMBleScanAngleEntity(it))
            }
        }

    /**
     * Collects into a mutable list and then converts to an Array, because the DTO holds scan
     * angles as an array while the row stores a list.
     */
    private fun toPNMBleScanAngleList(bleScanAngles: List<PNMBleScanAngleEntity>) =
        mutableListOf<PNMBleScanAngle>().apply {
            bleScanAngles.forEach {
                add(toPNMBleScanAngle(it))
            }
        }.toTypedArray()

    /**
     * One-to-one copy of id, start, end and mid into the persisted form.
     */
    private fun toPNMBleScanAngleEntity(bleScanAngle: PNMBleScanAngle) =
        PNMBleScanAngleEntity(
            id = bleScanAngle.id,
            start = bleScanAngle.start,
            end = bleScanAngle.end,
            mid = bleScanAngle.mid
        )

    /**
     * Inverse of toPNMBleScanAngleEntity; all four values are copied unchanged.
     */
    private fun toPNMBleScanAngle(bleScanAngle: PNMBleScanAngleEntity) =
        PNMBleScanAngle().apply {
            id = bleScanAngle.id
            start = bleScanAngle.start
            end = bleScanAngle.end
            mid = bleScanAngle.mid
        }
}
