/*
 * Room access to t_process_record: inserts records, and per store pages through the records not
 * yet uploaded, counts them and marks them uploaded.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvizo.xcs.database.dao.ProcessRecordInfo

@Dao
interface ProcessRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProcessRecord(processRecordInfo: ProcessRecordInfo): Long

    /**
     * Pages are zero-based and oldest first, so page 2 with pageSize 20 skips 40 rows. Rows marked
     * uploaded drop out of this filter, so once a page is marked, page 0 already holds the next
     * batch.
     */
    @Query(
        "SELECT * FROM t_process_record WHERE storeId = :storeId AND isUploaded = 0 ORDER BY createTime LIMIT :pageSize OFFSET :page * :pageSize"
    )
    fun queryUnUploadProcessRecordByPage(storeId: String, page: Int, pageSize: Int): List<ProcessRecordInfo>

    @Query("UPDATE t_process_record SET isUploaded = :isUploaded, updateTime = :updateTime WHERE id = :id")
    fun updateProcessRecordUploadStatus(id: Long, isUploaded: Int, updateTime: Long): Int

    @Query("SELECT COUNT(*) FROM t_process_record  WHERE storeId = :storeId AND isUploaded = 0")
    fun queryUnUploadProcessRecordCount(storeId: String): Long
}
