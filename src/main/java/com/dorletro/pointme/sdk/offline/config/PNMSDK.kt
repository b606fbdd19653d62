/*
 * Holds the host-supplied config; initDataModule must run before getContext, or the lateinit read
 * throws.
 */
package com.dorletro.pointme.sdk.offline.config

import android.content.Context

object PNMSDK {
    private lateinit var pnmSdkConfig: PNMSDKConfig

    fun initDataModule(pnmSdkConfig: PNMSDKConfig) {
        this.pnmSdkConfig = pnmSdkConfig
    }

    fun getContext(): Context = pnmSdkConfig.getContext()
}
