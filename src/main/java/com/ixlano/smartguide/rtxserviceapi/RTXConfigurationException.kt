package com.ixlano.smartguide.rtxserviceapi

/**
 * Exception class for errors received in the service.
 * @param message the message from the service.
 */
class RTXConfigurationException(message: String): Exception(message)
