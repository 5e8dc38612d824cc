/*
 * Passes process-record calls to ProcessRecordDao and turns the DAO's row id or changed-row count
 * into a Boolean. The paged read and the count are returned as they are.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ProcessRecordInfo
import com.cyvizo.xcs.database.data.ProcessRecordDao

class ProcessRecordRepository(private val processRecordDao: ProcessRecordDao) {

    fun insertProcessRecord(processRecordInfo: ProcessRecordInfo): Boolean {
        return processRecordDao.insertProcessRecord(processRecordInfo) > 0
    }

    fun getUnUploadProcessRecordByPage(storeId: String, page: Int, pageSize: Int): List<ProcessRecordInfo> {
        return processRecordDao.queryUnUploadProcessRecordByPage(storeId, page, pageSize)
    }

    /**
     * Returns false when no row has that id, because the update then changes 0 rows.
     */
    fun updateProcessRecordUploadStatus(id: Long, isUploaded: Int, updateTime: Long): Boolean {
        return processRecordDao.updateProcessRecordUploadStatus(id, isUploaded, updateTime) > 0
    }

    fun getUnUploadProcessRecordCount(storeId: String): Long {
        return processRecordDao.queryUnUploadProcessRecordCount(storeId)
    }
}
