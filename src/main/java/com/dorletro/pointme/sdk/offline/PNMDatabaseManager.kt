/*
 * Builds one process-wide database lazily on first access, so PNMSDK must already hold a context
 * by then.
 */
package com.dorletro.pointme.sdk.offline

import androidx.room.Room
import com.dorletro.pointme.sdk.offline.config.PNMSDK

object PNMDatabaseManager {
    val database: PNMDatabase by lazy {
        Room.databaseBuilder(
            PNMSDK.getContext(),
            PNMDatabase::class.java,
            "pointme_database"
        ).allowMainThreadQueries().build()
    }
}
