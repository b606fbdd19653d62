package com.ixlano.smartguide.rtxserviceapi

/**
 * Enum class for rtx adapter and service modes.
 * @param value the integer value for each mode
 */
enum class RTXMode(val value: Int) {
    /**
     * Values are grouped by tens: speak modes, then listen modes, then command and guide. NONE is
     * the RTXConfiguration default.
     */
    NONE(0),
    SPEAK_INTERNAL_MIC(10),
    SPEAK_EXTERNAL_MIC(11),
    LISTEN_SPEAKER_FRONT(20),
    LISTEN_SPEAKER_BACK(21),
    LISTEN_HEADPHONES(22),
    COMMAND_SEND(30),
    COMMAND_RECEIVE(31),
    GUIDE(32),
    MIC_LOOPBACK(99);

    companion object {
        private val typesByValue = values().associateBy(RTXMode::value)
    }
}
