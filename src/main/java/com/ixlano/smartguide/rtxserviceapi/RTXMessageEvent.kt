package com.ixlano.smartguide.rtxserviceapi

/**
 * Enum class containing message events to and from the service.
 */
enum class RTXMessageEvent(val value: Int) {
    /**
     * Each message is identified by its value, not its ordinal. Codes 2, 6, 8 and 9 are
     * unassigned, so ordinal and value differ from MSG_SET_CHANNEL onward.
     */
    MSG_REGISTER(0),                        // Register to the RTXService
    MSG_GET_FIRMWARE(1),                    // Get the firmware string
    MSG_SET_CHANNEL(3),                     // Set channel
    MSG_SET_MODE(4),                        // Set mode (listen speaker front / back ect)
    MSG_SET_RXVOLUME(5),                    // Set RX volume
    MSG_USER_DATA(7),                       // User data message
    MSG_SET_MICSENSITIVITY(10),             // Set mic sensitivity
    MSG_SET_MICNOISEGATE(11),               // Set mic noisegate open / closed
    MSG_SET_RSSIINTERVAL(12),               // Set RSSI update interval
    MSG_GET_FREQUENCYRANGE(13),             // Get the frequency range
    MSG_SHUTDOWN(14),                       // Request shutdown of the service
    MSG_SET_RTXPATH(15),                    // Set analog or digital path mode
    MSG_GET_RTXCONFIGURATION(16),           // Get the current rtx configuration
    MSG_SET_RTXCONFIGURATION(17),           // Set rtx configuration
    MSG_SET_CRYPTOMODE(18),                 // Set the encryption mode
    MSG_SET_MICSETTINGS(19),                // Set mic settings
    MSG_SET_MICSETTINGSNEW(20),             // Set mic settings, new version
    MSG_SET_GUIDEMUTE(21),                  // Set guide mute

    /**
     * Codes from 100 up are events and replies sent by the service. Codes below 100 are requests
     * to it, though MSG_USER_DATA also arrives from the service through onCommandReceived.
     */
    MSG_SERVICE_READY(100),                 // The service is up and running
    MSG_SERVICE_ERROR(101),                 // Service error
    MSG_REGISTER_REPLY(102),                // Reply from registration
    MSG_SIMPLE_REPLY_ERROR(103),            // Simple reply with error status
    MSG_RSSI(104),                          // Reply from signal strength
    MSG_REPLY_FREQUENCYRANGE(105),          // Reply with the frequency range
    MSG_REPLY_RTXCONFIGURATION(106),        // Reply with the rtx configuration
    MSG_REPLY_FIRMWARE(107)                 // Reply with the firmware string
}
