package com.ixlano.smartguide.rtxserviceapi

/**
 * Enum class for rtx adapter and service path mode.
 * @param value the integer value for each path mode
 */
enum class RTXPath(private val value: Int) {
    /**
     * ANALOG (0) is the default path in RTXConfiguration.
     */
    ANALOG(0),
    DIGITAL(1)
}
