package com.ixlano.smartguide.rtxserviceapi

/**
 * Enum class for the frequency range reported by the service.
 * @param value the frequency band in MHz
 */
enum class RTXFrequencyRange(val value: Int) {
    F823(823),
    F863(863)
}
