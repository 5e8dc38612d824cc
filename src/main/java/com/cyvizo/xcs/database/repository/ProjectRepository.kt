/*
 * Passes ProjectInfo reads and writes straight to ProjectDao; only insert adds logic, returning
 * null for a null project without calling the DAO.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.data.ProjectDao

class ProjectRepository(
    private val projectDao: ProjectDao
) {

    fun getAll() = projectDao.getAll()

    fun insert(project: ProjectInfo?): Long? =
        project?.let {
            projectDao.insert(it)
        }


    fun getById(fileId: String) = projectDao.getById(fileId)

    fun updateProject(project: ProjectInfo) = projectDao.updateProject(project)

    fun delete(project: ProjectInfo) = projectDao.delete(project)
}
