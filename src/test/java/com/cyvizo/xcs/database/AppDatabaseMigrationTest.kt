/*
 * Checks that a file in the shape of database version 7 opens through AppDatabase.initDatabase, is
 * migrated to version 8 and keeps its rows. writeVersion7File builds the file with raw SQLite,
 * then the singleton is reset so initDatabase opens that file instead of a cached instance, and
 * each row is read back through its DAO. The callback given to initDatabase flips wiped; it must
 * stay false, showing the rows came through migration and not a rebuild. A save and read on
 * processDao checks its table works after the migration.
 */
package com.cyvizo.xcs.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.cyvizo.xcs.database.dao.ProcessInfo
import com.cyvizo.xcs.database.util.getPowerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseMigrationTest {
    /**
     * The application context, used both for the file path and for opening the database.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Closes and clears the shared instance after each test, so the next test does not reuse this
     * file's connection.
     */
    @After
    fun close() = DbTestPage.resetDatabase()

    /** A debug build's file as version 7 left it: the tables of v1 and of MIGRATION_1_2 to 6_7. */
    private fun writeVersion7File() {
        // The test writes to the file name it expects AppDatabase to open.
        val file = context.getDatabasePath("word_database")
        file.parentFile!!.mkdirs()
        // use() closes the raw handle, so Room can open the file afterwards.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `project` (`fileId` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `updateDate` INTEGER NOT NULL, `createDate` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL, `extId` TEXT, PRIMARY KEY(`fileId`))",
                "CREATE TABLE `tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `exist` INTEGER NOT NULL)",
                "CREATE TABLE multi_project (tempFileId INTEGER PRIMARY KEY NOT NULL, fileId INTEGER NOT NULL, fileName TEXT NOT NULL, extId TEXT NOT NULL, extInstanceId TEXT NOT NULL, updateDate INTEGER NOT NULL, createDate INTEGER NOT NULL, extraInfo TEXT)",
                "CREATE TABLE sensor_event (id TEXT PRIMARY KEY NOT NULL, eventName TEXT NOT NULL, jsonData TEXT NOT NULL)",
                "CREATE TABLE material (id TEXT PRIMARY KEY NOT NULL,isCustom TEXT, productId TEXT, materialModifyDate INTEGER, updatedAt INTEGER, createDate INTEGER, jsonData TEXT)",
                "create table t_shop_order (id integer primary key autoincrement,orderId text not null,storeId text not null,orderStatus integer not null,isUploaded integer not null,orderJsonData text not null,createTime integer not null,updateTime integer not null, isArchived integer not null default 0)",
                "create table t_process_record (id integer primary key autoincrement not null,storeId text not null,orderId text not null, processType text not null, orderType text not null, extra text, isUploaded integer not null, createTime integer not null,updateTime integer not null)",
                "INSERT INTO project VALUES (5, 'box', 2000, 1000, 0, NULL)",
                "INSERT INTO multi_project VALUES (6, 5, 'box', 'e', 'i', 2000, 1000, '{\"power\":\"30\"}')",
                "INSERT INTO material VALUES ('11', 'official', 'p1', NULL, 3000, 1000, '{\"id\":11}')",
                "INSERT INTO t_shop_order (orderId, storeId, orderStatus, isUploaded, orderJsonData, createTime, updateTime) VALUES ('o1', 's1', 2, 0, '{}', 1000, 1000)",
                "INSERT INTO t_process_record (storeId, orderId, processType, orderType, extra, isUploaded, createTime, updateTime) VALUES ('s1', 'o1', 'laser', 'shop', NULL, 0, 1000, 1000)",
            ).forEach(db::execSQL)
            // Sets SQLite's user_version, which Room reads to decide which migrations to run, here
            // from 7 on.
            db.version = 7
        }
    }

    @Test
    fun version7FileIsMigratedWithItsRows() = runBlocking(Dispatchers.IO) {
        writeVersion7File()
        // Makes sure no instance is cached, so initDatabase really opens the file just written.
        DbTestPage.resetDatabase()
        var wiped = false
        AppDatabase.initDatabase(context, true) { wiped = true }
        val db = AppDatabase.getDatabase(context)

        assertEquals("box", db.projectDao().getById("5")!!.fileName)
        // getPowerInfo takes "30" from the power field in the extraInfo JSON inserted for row 6.
        assertEquals("30", db.multiProjectDao().getAll().single().getPowerInfo())
        assertEquals("p1", db.materialDao().selectById("11")!!.productId)
        assertEquals(2, db.shopOrderDao().queryOrderInfo("s1", "o1")!!.orderStatus)
        // Counts the one process record with isUploaded 0 for store s1.
        assertEquals(1L, db.processRecordDao().queryUnUploadProcessRecordCount("s1"))
        // Every constructor argument is given, so the equality check below covers every column
        // after a save and read.
        val task = ProcessInfo("t1", "working", "f", "d", 1.0, "sn", false, null, "x", false, "", "", 0L,
            false, "", "o1", null, "", true, 0.0, false, 1L, 2L)
        db.processDao().save(task)
        assertEquals(listOf(task), db.processDao().getAll())
        // The file now reports version 8.
        assertEquals(8, db.openHelper.readableDatabase.version)
        assertFalse(wiped)
    }
}
