/*
 * Forwards each draft record call unchanged to TmpDao and returns its row id or row counts.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.data.TmpDao

class TmpRepository(
    private val tmpDao: TmpDao
) {

    fun getAll(): List<TmpInfo> = tmpDao.getAll()

    fun insert(info: TmpInfo) = tmpDao.insert(info)

    fun update(info: TmpInfo) = tmpDao.update(info)

    fun deleteAll() = tmpDao.deleteAll()
}
