/*
 * Room database with one configuration table at schema version 1, no exported schema; nested
 * values go through the registered PNMTypeConverters and access goes through the configuration
 * DAO.
 */
package com.dorletro.pointme.sdk.offline

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.dorletro.pointme.sdk.offline.converter.PNMTypeConverters
import com.dorletro.pointme.sdk.offline.dao.PNMConfigurationDao
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity

@Database(entities = [PNMConfigurationEntity::class], version = 1, exportSchema = false)
@TypeConverters(PNMTypeConverters::class)
abstract class PNMDatabase : RoomDatabase() {
    abstract fun getConfigurationDao(): PNMConfigurationDao
}
