/*
 * Handles requests by their method name, mapping each name to one operation on a project, temp or
 * sensor-event repository. It answers through the callback with a Response that carries the
 * request's header and, for reads, the fetched data. process must run first on each instance,
 * because it stores the activity that the lazily built repositories read their database from.
 * Write handlers take one object from the params map under "info", or a string under "id", and
 * accept either an instance of the target class or any value Gson can turn into one. Bad params
 * are thrown as exceptions rather than reported through the callback, so they reach whoever called
 * process.
 */
package com.cyvizo.xcs

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.repository.ProjectRepository
import com.cyvizo.xcs.database.repository.SensorEventRepository
import com.cyvizo.xcs.database.repository.TmpRepository

class DatabaseService(override val delegate: MBResponseDelegate) : MBService {


    /**
     * The activity that process hands over; it is set before the first repository access.
     */
    private lateinit var activity: Activity

    /**
     * Repositories are created on first use, each from the database returned for the activity's
     * application context.
     */
    private val projectRepository by lazy { ProjectRepository(AppDatabase.getDatabase(activity.applicationContext).projectDao())}

    private val tmpRepository by lazy { TmpRepository(AppDatabase.getDatabase(activity.applicationContext).tmpDao())}

    private val sensorEventRepository by lazy { SensorEventRepository(AppDatabase.getDatabase(activity.applicationContext).sensorEventDao())}

    /**
     * Each call overwrites the stored activity, but a repository that already exists keeps the
     * database it got from the activity seen at its first use. A method name outside the thirteen
     * listed matches no branch, so the callback is never called and no error is raised. Each
     * handler invokes the callback directly, on the thread that called process, unless it throws
     * first.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // This must be set before any handler runs, because a handler's first repository access
        // reads activity.applicationContext inside a lazy initializer.
        this.activity = activity
        when(request.method) {
            "deleteAllSensorEventInfo" -> {
                deleteAllSensorEventInfo(request, callback)
            }
            "updateSensorEventInfo" -> {
                updateSensorEventInfo(request, callback)
            }
            "insertSensorEventInfo" -> {
                insertSensorEventInfo(request, callback)
            }
            "getAllSensorEventInfo" -> {
                getAllSensorEventInfo(request, callback)
            }
            "deleteAllTempInfo" -> {
                deleteAllTempInfo(request, callback)
            }
            "updateTempInfo" -> {
                updateTempInfo(request, callback)
            }
            "insertTempInfo" -> {
                insertTempInfo(request, callback)
            }
            "getAllTempInfo" -> {
                getAllTempInfo(request, callback)
            }
            "deleteProjectInfo" -> {
                deleteProjectInfo(request, callback)
            }
            "updateProject" -> {
                updateProject(request, callback)
            }
            "getProjectInfoById" -> {
                getProjectInfoById(request, callback)
            }
            "insertProjectInfo" -> {
                insertProjectInfo(request, callback)
            }
            "getAllProjectInfo" -> {
                getAllProjectInfo(request, callback)
            }
        }
    }

    /**
     * Takes no params: it clears the repository, then sends an empty Response that echoes the
     * header.
     */
    private fun deleteAllSensorEventInfo(request: Request, callback: (Response) -> Unit) {
        sensorEventRepository.deleteAll()
        callback(Response(request.header))
    }

    private fun updateSensorEventInfo(request: Request, callback: (Response) -> Unit) {
        var info:SensorEventInfo?=null
        // The order of the checks decides which error the caller sees. Null params give
        // ParamsException, a non-map value such as a list gives a plain RuntimeException, and an
        // empty map gives ParamsException before any key is looked up.
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            // The !! turns a missing or null "info" entry into a NullPointerException, which the
            // first catch reports as ParamsException. If the entry exists but has another type,
            // for example a map decoded from JSON, the cast fails and the ClassCastException
            // branch rebuilds it.
            info = ((request.params as Map<String, Any>)["info"]!! as SensorEventInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            // Converts the value through JSON: Gson serializes it and reads it back as
            // SensorEventInfo, so map keys matching the class's field names fill those fields and
            // unknown keys are dropped. A Gson failure here propagates unchanged, because the
            // sibling catch for Exception only covers the try block.
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, SensorEventInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        // Every path above that does not throw assigns info before reaching this line.
        sensorEventRepository.update(info!!)
        callback(Response(request.header))
    }

    /**
     * Parses params exactly as updateSensorEventInfo does, then inserts the object instead of
     * updating it.
     */
    private fun insertSensorEventInfo(request: Request, callback: (Response) -> Unit) {
        var info:SensorEventInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as SensorEventInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, SensorEventInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        sensorEventRepository.insert(info!!)
        callback(Response(request.header))
    }

    /**
     * Passes whatever the repository returns straight into the Response as its data, with no
     * conversion here.
     */
    private fun getAllSensorEventInfo(request: Request, callback: (Response) -> Unit) {
        val data = sensorEventRepository.getAll()
        callback(Response(request.header, data))

    }

    /**
     * Same shape as deleteAllSensorEventInfo, applied to the temp repository.
     */
    private fun deleteAllTempInfo(request: Request, callback: (Response) -> Unit) {
        tmpRepository.deleteAll()
        callback(Response(request.header))
    }

    /**
     * Uses the same "info" parsing as the sensor-event handlers, with TmpInfo as the Gson target
     * when the direct cast fails.
     */
    private fun updateTempInfo(request: Request, callback: (Response) -> Unit) {
        var info:TmpInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as TmpInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, TmpInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        tmpRepository.update(info!!)
        callback(Response(request.header))
    }

    /**
     * Parses params as updateTempInfo does, then inserts the object instead of updating it.
     */
    private fun insertTempInfo(request: Request, callback: (Response) -> Unit) {
        var info:TmpInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as TmpInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, TmpInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        tmpRepository.insert(info!!)
        callback(Response(request.header))
    }

    private fun getAllTempInfo(request: Request, callback: (Response) -> Unit) {
        val data = tmpRepository.getAll()
        callback(Response(request.header, data))

    }

    /**
     * The repository receives the whole ProjectInfo parsed from "info", not just an id.
     */
    private fun deleteProjectInfo(request: Request, callback: (Response) -> Unit) {
        var info:ProjectInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as ProjectInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        projectRepository.delete(info!!)
        callback(Response(request.header))
    }

    /**
     * Calls the repository's updateProject method with the ProjectInfo parsed from "info".
     */
    private fun updateProject(request: Request, callback: (Response) -> Unit) {
        var info:ProjectInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as ProjectInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        projectRepository.updateProject(info!!)
        callback(Response(request.header))
    }

    /**
     * Reads a String under "id" instead of "info". If the value is not a String, the
     * ClassCastException branch serializes it and reads it back as a String, so an Int 12 becomes
     * "12".
     */
    private fun getProjectInfoById(request: Request, callback: (Response) -> Unit) {
        var id= ""
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            id = (request.params as Map<String, Any>)["id"]!! as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named id!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["id"]!!)
            id = Gson().fromJson(json, String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        // Whatever the repository returns for this id goes into the Response unchanged, including
        // for an id it does not know.
        val data=projectRepository.getById(id)
        callback(Response(request.header, data))
    }

    /**
     * Parses params as updateProject does, then inserts the ProjectInfo.
     */
    private fun insertProjectInfo(request: Request, callback: (Response) -> Unit) {
        var info:ProjectInfo?=null
        if (request.params == null) {
            throw ParamsException("Params is null")
        }
        if(request.params !is Map<*, *>){
            throw RuntimeException("params is not a obj, can not use this function")
        }

        if (request.params.isEmpty()) {
            throw ParamsException("Params is empty")
        }

        try {
            info = ((request.params as Map<String, Any>)["info"]!! as ProjectInfo)
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named info!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson((request.params as Map<String, Any>)["info"]!!)
            info = Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message?:"")
        }

        projectRepository.insert(info!!)
        callback(Response(request.header))
    }

    /**
     * Returns all projects as the Response data, exactly as the repository provides them.
     */
    private fun getAllProjectInfo(request: Request, callback: (Response) -> Unit) {
        val data=projectRepository.getAll()
        callback(Response(request.header, data))
    }


}
