/*
 * Persisted logger level and threshold, copied from the server DTO's Logger.
 */
package com.dorletro.pointme.sdk.offline.entity

data class PNMLogger(val logLevel: Int, val logThreshold: Int)
