package com.ixlano.smartguide.rtxserviceapi

/**
 * Data object for RTX device configuration.
 */
data class RTXConfiguration(
    private var rtxMode: RTXMode = RTXMode.NONE,            // The current mode of the transmitter
    private var rtxChannel: Int = 1,                        // The current channel of the transmitter
    private var rtxPath: RTXPath = RTXPath.ANALOG,          // Analog or digital path
    private var micSensitivity: Int = 7,                    // The microphone sensitivity
    private var micNoiseGate: Boolean = false,              // Mic noise gate open/closed
    private var externalMic: Boolean = true                 // External microphone flag
)
