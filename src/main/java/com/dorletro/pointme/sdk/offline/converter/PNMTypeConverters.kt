/*
 * Room calls these on every write and read: Gson turns the list into JSON text and turns the text
 * back into a new mutable list.
 */
package com.dorletro.pointme.sdk.offline.converter

import androidx.room.TypeConverter
import com.dorletro.pointme.sdk.offline.entity.PNMBleScanAngle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores the scan angle list as one JSON text column.
 */
class PNMTypeConverters {
    private val gson = Gson()

    @TypeConverter
    fun fromScanAngles(list: MutableList<PNMBleScanAngle>): String = gson.toJson(list)

    /**
     * The anonymous TypeToken keeps the element type past erasure, so Gson builds scan angle
     * objects and not plain maps.
     */
    @TypeConverter
    fun toScanAngles(json: String): MutableList<PNMBleScanAngle> =
        gson.fromJson(json, object : TypeToken<MutableList<PNMBleScanAngle>>() {}.type)
}
