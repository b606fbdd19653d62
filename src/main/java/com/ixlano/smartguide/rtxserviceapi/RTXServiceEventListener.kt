package com.ixlano.smartguide.rtxserviceapi

/**
 * Event listener for the RTXService
 */
interface RTXServiceEventListener {
    /**
     * When the service is connected
     */
    fun onServiceConnected()
    /**
     * When the service is disconnected
     */
    fun onServiceDisconnected()
    /**
     * When the service is ready
     */
    fun onServiceReady()
    /**
     * ServiceError
     * @param message : service error description
     */
    fun onServiceError(message:String)
}
