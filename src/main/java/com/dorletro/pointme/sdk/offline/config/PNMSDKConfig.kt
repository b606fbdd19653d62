/*
 * Lets the host app supply the Context the database is built with.
 */
package com.dorletro.pointme.sdk.offline.config

import android.content.Context

interface PNMSDKConfig {
    fun getContext(): Context
}
