/*
 * Thin wrapper that passes MultiProjectInfo rows to MultiProjectDao unchanged; its only logic of
 * its own is the null check in insert.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.data.MultiProjectDao

class MultiProjectRepository(
    private val multiProjectDao: MultiProjectDao
) {

    fun getAll() = multiProjectDao.getAll()

    /**
     * A null project returns null without calling the DAO.
     */
    fun insert(project: MultiProjectInfo?): Long? =
        project?.let {
            multiProjectDao.insert(it)
        }


    /**
     * tempFileId is matched as the temp file id.
     */
    fun getById(tempFileId: String): MultiProjectInfo? =
        multiProjectDao.getByTempFileId(tempFileId)

    fun delete(project: MultiProjectInfo) = multiProjectDao.delete(project)

    /**
     * Takes the id as a Long, while getById takes a String.
     */
    fun deleteById(tempFileId: Long) = multiProjectDao.deleteById(tempFileId)

    fun deleteAll() {
        multiProjectDao.deleteAll()
    }

    fun update(project: MultiProjectInfo) = multiProjectDao.update(project)
}
