/*
 * Signals that the service is unbound or that a send to it failed.
 */
package com.ixlano.smartguide.rtxserviceapi

class RTXServiceConnectionException(message:String) : Exception(message)
