/*
 * Room DAO for the configuration table, plus a default method that replaces the stored row with a
 * new server configuration and reads it back.
 */
package com.dorletro.pointme.sdk.offline.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration
import com.dorletro.pointme.sdk.offline.mapper.PNMMapper
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity
import com.dorletro.pointme.sdk.offline.utils.PNMDefaultValues

@Dao
interface PNMConfigurationDao {

    @Query("SELECT * FROM pnm_configuration")
    fun getConfiguration(): List<PNMConfigurationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addConfiguration(conf: PNMConfigurationEntity): Long

    @Query("DELETE FROM pnm_configuration")
    fun deleteAll()

    /**
     * A non-null argument clears the table and inserts one mapped row, while null keeps what is
     * stored. Either way the first row is mapped back, or defaults are returned if the table is
     * empty.
     */
    fun refreshAndGetConfiguration(serverConfiguration: PNMServerConfiguration?): PNMServerConfiguration {
        serverConfiguration?.let {
            val confEntity = PNMMapper.toPNMServerConfigurationEntity(it)
            deleteAll()
            addConfiguration(confEntity)
        }
        return getConfiguration().firstOrNull()?.let {
            PNMMapper.toPNMServerConfiguration(it)
        } ?: PNMDefaultValues.defaultPNMServerConfiguration
    }
}
