/*
 * Builds a fallback server configuration entirely from fixed values. Private scalar getters hold
 * the thresholds and demo settings, while public getters assemble the logger, BLE settings and
 * scan-angle table; defaultPNMServerConfiguration gathers all of them into one
 * PNMServerConfiguration. Every property is a getter without a backing field, so each read
 * constructs new objects, and a caller can change what it receives without affecting later reads.
 */
package com.dorletro.pointme.sdk.offline.utils

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration
import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration

object PNMDefaultValues {
    /**
     * The scalar defaults are computed getters returning literals; being private, outside code
     * reaches them only through defaultPNMServerConfiguration.
     */
    private val defaultPositionChangeThreshold: Int
        get() = 30

    private val defaultPitchRotationThreshold: Int
        get() = 50

    private val defaultAzimuthRotationThreshold: Int
        get() = 5

    private val defaultAzimuthDeviation: Int
        get() = 30

    private val defaultDemoMode: Boolean
        get() = false

    private val defaultDemoCoordinates: String
        get() = ""

    /**
     * Builds a new Logger on every access, with level 5 and threshold 30; any other Logger fields
     * keep what its constructor gives them.
     */
    val defaultLogger: PNMServerConfiguration.Logger
        get() {
            val logger = PNMServerConfiguration.Logger()
            logger.logLevel = 5
            logger.logThreshold = 30
            return logger
        }

    /**
     * New BLE settings on each access: only the pair-calculation interval (1000) and the RSSI
     * threshold (5) are set here.
     */
    val defaultBleConfiguration: PNMBleConfiguration
        get() {
            val bleConfiguration = PNMBleConfiguration()
            bleConfiguration.logicalPairCalculationInterval = 1000
            bleConfiguration.rssiThreshold = 5
            return bleConfiguration
        }

    /**
     * Sixteen scan angles, ids 1 to 16 in ascending order, covering eight contiguous bands from 40
     * to 140, whose widths are 15 or 10.
     */
    val defaultBleScanAngles: Array<PNMBleScanAngle?>

        get() {
            // Entries come in pairs that share one start/end band; the first of each pair has mid
            // equal to start, the second mid equal to end, e.g. ids 3 and 4 both cover 55-70, with
            // mid 55 and 70.
            val angles: MutableList<PNMBleScanAngle?> = ArrayList<PNMBleScanAngle?>()
            val angle1 = PNMBleScanAngle()
            angle1.id = 1
            angle1.start = 40
            angle1.end = 55
            angle1.mid = 40
            angles.add(angle1)

            val angle2 = PNMBleScanAngle()
            angle2.id = 2
            angle2.start = 40
            angle2.end = 55
            angle2.mid = 55
            angles.add(angle2)

            val angle3 = PNMBleScanAngle()
            angle3.id = 3
            angle3.start = 55
            angle3.end = 70
            angle3.mid = 55
            angles.add(angle3)

            val angle4 = PNMBleScanAngle()
            angle4.id = 4
            angle4.start = 55
            angle4.end = 70
            angle4.mid = 70
            angles.add(angle4)

            val angle5 = PNMBleScanAngle()
            angle5.id = 5
            angle5.start = 70
            angle5.end = 80
            angle5.mid = 70
            angles.add(angle5)

            val angle6 = PNMBleScanAngle()
            angle6.id = 6
            angle6.start = 70
            angle6.end = 80
            angle6.mid = 80
            angles.add(angle6)

            val angle7 = PNMBleScanAngle()
            angle7.id = 7
            angle7.start = 80
            angle7.end = 90
            angle7.mid = 80
            angles.add(angle7)

            val angle8 = PNMBleScanAngle()
            angle8.id = 8
            angle8.start = 80
            angle8.end = 90
            angle8.mid = 90
            angles.add(angle8)

            val angle9 = PNMBleScanAngle()
            angle9.id = 9
            angle9.start = 90
            angle9.end = 100
            angle9.mid = 90
            angles.add(angle9)

            val angle10 = PNMBleScanAngle()
            angle10.id = 10
            angle10.start = 90
            angle10.end = 100
            angle10.mid = 100
            angles.add(angle10)

            val angle11 = PNMBleScanAngle()
            angle11.id = 11
            angle11.start = 100
            angle11.end = 110
            angle11.mid = 100
            angles.add(angle11)

            val angle12 = PNMBleScanAngle()
            angle12.id = 12
            angle12.start = 100
            angle12.end = 110
            angle12.mid = 110
            angles.add(angle12)

            val angle13 = PNMBleScanAngle()
            angle13.id = 13
            angle13.start = 110
            angle13.end = 125
            angle13.mid = 110
            angles.add(angle13)

            val angle14 = PNMBleScanAngle()
            angle14.id = 14
            angle14.start = 110
            angle14.end = 125
            angle14.mid = 125
            angles.add(angle14)

            // The final pair covers 125-140, the top of the table; each band starts where the
            // previous one ends, so there is no gap from 40 upward.
            val angle15 = PNMBleScanAngle()
            angle15.id = 15
            angle15.start = 125
            angle15.end = 140
            angle15.mid = 125
            angles.add(angle15)

            val angle16 = PNMBleScanAngle()
            angle16.id = 16
            angle16.start = 125
            angle16.end = 140
            angle16.mid = 140
            angles.add(angle16)

            // The element type is nullable, but every element added above is non-null, and the
            // array always holds exactly 16 entries.
            return angles.toTypedArray<PNMBleScanAngle?>()
        }

    /**
     * Each setter argument comes from a default getter, so none of these objects is shared with
     * another call's result.
     */
    val defaultPNMServerConfiguration: PNMServerConfiguration
        get() {
            val pnmServerConfiguration = PNMServerConfiguration()
            // Scalar values set here: position change 30, pitch 50, azimuth rotation 5, azimuth
            // deviation 30, and demo mode off.
            pnmServerConfiguration.setPositionChangeThreshold(PNMDefaultValues.defaultPositionChangeThreshold)
            pnmServerConfiguration.setPitchRotationThreshold(PNMDefaultValues.defaultPitchRotationThreshold)
            pnmServerConfiguration.setAzimuthRotationThreshold(PNMDefaultValues.defaultAzimuthRotationThreshold)
            pnmServerConfiguration.setAzimuthDeviation(PNMDefaultValues.defaultAzimuthDeviation)
            pnmServerConfiguration.setDemoMode(PNMDefaultValues.defaultDemoMode)
            pnmServerConfiguration.setDemoCoordinates(PNMDefaultValues.defaultDemoCoordinates)
            pnmServerConfiguration.setLogger(PNMDefaultValues.defaultLogger)
            pnmServerConfiguration.setBleConfiguration(PNMDefaultValues.defaultBleConfiguration)
            pnmServerConfiguration.setBleScanAngles(PNMDefaultValues.defaultBleScanAngles)
            return pnmServerConfiguration
        }
}
