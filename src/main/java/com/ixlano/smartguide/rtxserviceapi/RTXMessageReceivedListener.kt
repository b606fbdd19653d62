package com.ixlano.smartguide.rtxserviceapi

/**
 * Listener interface for the service messages
 */
interface RTXMessageReceivedListener {
    /**
     * Called when the {@link RTXService} receives {@code MSG_REPLY_RTXCONFIGURATION}
     * @param  configuration RTXConfiguration object with RTX settings.
     */
    fun onRTXConfigurationReceived(configuration: RTXConfiguration)
    /**
     * Called when the {@link RTXService} receives {@code MSG_REPLY_FREQUENCYRANGE}
     * @param  frequencyRange Frequency range.
     */
    fun onFrequencyRangeReceived(frequencyRange: RTXFrequencyRange)
    /**
     * Called when the {@link RTXService} receives {@code MSG_REPLY_FIRMWARE}
     * @param  firmware The firmware of the device.
     */
    fun onFirmwareReceived(firmware: String)
    /**
     * Called when the {@link RTXService} receives {@code MSG_SIMPLE_REPLY_ERROR}
     * @param  errorMessage Error message from reply_error.
     * @param  configurationValue The value that was going to be configured.
     */
    fun onReplyErrorReceived(errorMessage: String, configurationValue: ByteArray?)
    /**
     * Called when the {@link RTXService} receives {@code MSG_RSSI}
     * @param  rssiValue RSSI value from service.
     */
    fun onRSSIPackageReceived(rssiValue: Int)
    /**
     * Called when the {@link RTXService} receives {@code MSG_USER_DATA}.
     * @param  bytes Bytearray containing sent commands.
     */
    fun onCommandReceived(bytes: ByteArray)
}
