/*
 * Defines the Room database over eight entity tables and decides at startup whether it lives in a
 * plain SQLite file or in an SQLCipher-encrypted one. initDatabase picks the preferred file from
 * the debuggable flag. If only the other kind of file exists, it converts that file with
 * sqlcipher_export. It then builds the one shared instance, using the same seven-step migration
 * chain either way. The file not opened is deleted along with its -shm and -wal side files. The
 * instance sits in a volatile companion field that is set under a lock, and getDatabase only reads
 * it, so initDatabase has to run first.
 */
package com.cyvizo.xcs.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.dao.ProcessInfo
import com.cyvizo.xcs.database.dao.ProcessRecordInfo
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.data.MaterialDao
import com.cyvizo.xcs.database.data.MultiProjectDao
import com.cyvizo.xcs.database.data.ProcessDao
import com.cyvizo.xcs.database.data.ProcessRecordDao
import com.cyvizo.xcs.database.data.ProjectDao
import com.cyvizo.xcs.database.data.SensorEventDao
import com.cyvizo.xcs.database.data.ShopOrderDao
import com.cyvizo.xcs.database.data.TmpDao
import com.cyvizo.xcs.database.util.DbKeyHelper
import com.cyvizo.xcs.logging.XCSLog
import java.io.File
import kotlin.text.Charsets
import kotlin.time.TimeSource
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Version 8 is where the migration chain below ends. Raising it needs a new Migration added to
 * both builders, since a missing upgrade step makes Room throw rather than wipe data; only
 * downgrades are allowed to be destructive.
 */
@Database(
    entities = [ProjectInfo::class, MultiProjectInfo::class, SensorEventInfo::class, Material::class, ShopOrderInfo::class, ProcessRecordInfo::class, ProcessInfo::class, TmpInfo::class],
    version = 8
)
/**
 * Lets entity fields of type Date be stored as epoch-millisecond Long columns.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these DAO getters for the built instance.
     */
    abstract fun projectDao(): ProjectDao
    abstract fun multiProjectDao(): MultiProjectDao
    abstract fun sensorEventDao(): SensorEventDao
    abstract fun materialDao(): MaterialDao
    abstract fun shopOrderDao(): ShopOrderDao
    abstract fun processRecordDao(): ProcessRecordDao
    abstract fun processDao(): ProcessDao
    abstract fun tmpDao(): TmpDao

    /**
     * Holds the shared instance and all setup logic; no DAO can be reached until one of the init
     * paths has filled INSTANCE.
     */
    companion object {
        private const val TAG = "AppDatabase"

        @Volatile
        private var INSTANCE: AppDatabase? = null
        /**
         * Both names resolve inside the app's database directory; which one is kept depends on the
         * build type passed to initDatabase.
         */
        private const val UNENCRYPT_DB_FILE_NAME = "word_database"
        private const val ENCRYPT_DB_FILE_NAME = "word_database_encrypt"

        /**
         * Adds the nullable extId column to project and creates the multi_project and sensor_event
         * tables. Room runs it only for a file stored at version 1.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE project ADD COLUMN extId TEXT")
                database.execSQL(
                    "CREATE TABLE multi_project " +
                            "(tempFileId INTEGER PRIMARY KEY NOT NULL, " +
                            "fileId INTEGER NOT NULL, " +
                            "fileName TEXT NOT NULL, " +
                            "extId TEXT NOT NULL, " +
                            "extInstanceId TEXT NOT NULL, " +
                            "updateDate INTEGER NOT NULL, " +
                            "createDate INTEGER NOT NULL" +
                            ")"
                )
                database.execSQL(
                    "CREATE TABLE sensor_event " +
                            "(id TEXT PRIMARY KEY NOT NULL, " +
                            "eventName TEXT NOT NULL, " +
                            "jsonData TEXT NOT NULL" +
                            ")"
                )
            }
        }

        /**
         * Adds the nullable extraInfo column to multi_project.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE multi_project ADD COLUMN extraInfo TEXT")
            }
        }

        /**
         * Creates the material table; every column except id is nullable.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE material (" +
                            "id TEXT PRIMARY KEY NOT NULL," +
                            "isCustom TEXT, " +
                            "productId TEXT, " +
                            "materialModifyDate INTEGER, " +
                            "updatedAt INTEGER, " +
                            "createDate INTEGER, " +
                            "jsonData TEXT" +
                            ")"
                )
            }
        }

        /**
         * Uses "if not exists" so that running over a file that already has t_shop_order does not
         * fail.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                XCSLog.i(TAG, "MIGRATION_4_5")
                database.execSQL(
                    "create table if not exists t_shop_order (" +
                            "id integer primary key autoincrement," +
                            "orderId text not null," +
                            "storeId text not null," +
                            "orderStatus integer not null," +
                            "isUploaded integer not null," +
                            "orderJsonData text not null," +
                            "createTime integer not null," +
                            "updateTime integer not null" +
                            ")"
                )
            }
        }

        /**
         * The default is needed because SQLite refuses to add a not-null column without a default
         * to a table that may hold rows; existing orders read as not archived (0).
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                XCSLog.i(TAG, "MIGRATION_5_6")
                database.execSQL(
                    "alter table t_shop_order add column isArchived integer not null default 0"
                )
            }
        }

        /**
         * Creates t_process_record with an autoincrement key; extra is the only nullable column.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                XCSLog.i(TAG, "MIGRATION_6_7")
                database.execSQL(
                    "create table if not exists t_process_record (" +
                            "id integer primary key autoincrement not null," +
                            "storeId text not null," +
                            "orderId text not null, " +
                            "processType text not null, " +
                            "orderType text not null, " +
                            "extra text, " +
                            "isUploaded integer not null, " +
                            "createTime integer not null," +
                            "updateTime integer not null" +
                            ")"
                )
            }
        }

        /**
         * Column names, types and nullability here must match what Room expects for the table,
         * because Room checks the schema after migrating and throws on any mismatch.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                XCSLog.i(TAG, "MIGRATION_7_8")
                database.execSQL(
                    "create table if not exists t_process_task (\n" +
                            "id text primary key not null,\n" +
                            "currentStatus text not null,\n" +
                            "fileName text not null,\n" +
                            "deviceName text not null,\n" +
                            "totalTime real not null,\n" +
                            "snCode text not null,\n" +
                            "cannotReconnect integer not null,\n" +
                            "finishTime text,\n" +
                            "extInstanceId text not null,\n" +
                            "manualSet integer not null,\n" +
                            "processingMode text not null,\n" +
                            "processStartPoint text not null,\n" +
                            "projectId integer not null,\n" +
                            "hasLaserElement integer not null,\n" +
                            "taskType text not null,\n" +
                            "orderId text,\n" +
                            "sideId text,\n" +
                            "orderJsonData text not null,\n" +
                            "isMinimized integer not null,\n" +
                            "timeUse real not null,\n" +
                            "countTime integer not null,\n" +
                            "createdAt integer not null,\n" +
                            "updatedAt integer not null\n" +
                            ")"
                )
            }
        }

        /**
         * Debuggable builds settle on the plain file and other builds on the encrypted one.
         * Example for a release install where only word_database exists: the plain file is
         * exported into word_database_encrypt, the encrypted one is opened, and the plain file is
         * deleted. If the export fails, the half-made encrypted file is removed, the plain file is
         * opened and kept, and the method returns early so nothing else is deleted. When both
         * files exist, no conversion runs; the preferred file is opened and the other deleted.
         */
        fun initDatabase(
            context: Context,
            isDebuggable: Boolean,
            onDestructiveMigration: (() -> Unit)? = null
        ) {
            XCSLog.i(TAG, "initDatabase: $isDebuggable")
            // Only existence is checked here; no file is opened until a migrate or init call.
            val unencryptDbFile = context.getDatabasePath(UNENCRYPT_DB_FILE_NAME)
            val encryptDbFile = context.getDatabasePath(ENCRYPT_DB_FILE_NAME)
            // Example for a debug build with only the encrypted file: it is decrypted into the
            // plain file, the plain file is opened, and the encrypted file is then deleted.
            if (isDebuggable) {
                if (!unencryptDbFile.exists() && encryptDbFile.exists()) {
                    // The key is fetched on this path only when an encrypted file has to be read.
                    val dbKey = DbKeyHelper.getDbKey(context)
                    if (!migrateToUnencryptDb(encryptDbFile, unencryptDbFile, dbKey)) {
                        clearDbFileIfExist(context, UNENCRYPT_DB_FILE_NAME)
                        initEncryptDb(context, dbKey, onDestructiveMigration = onDestructiveMigration)
                        return
                    }
                }
                // Reached when the plain file already exists, when there is nothing to convert, or
                // after a successful conversion. The encrypted file is deleted only after the
                // instance is built.
                initUnencryptDb(context, onDestructiveMigration = onDestructiveMigration)
                clearDbFileIfExist(context, ENCRYPT_DB_FILE_NAME)
            } else {
                // Needed both to convert the plain file and to open the encrypted one.
                val dbKey = DbKeyHelper.getDbKey(context)
                if (!encryptDbFile.exists() && unencryptDbFile.exists()) {
                    if (!migrateToEncryptDb(unencryptDbFile, encryptDbFile, dbKey)) {
                        clearDbFileIfExist(context, ENCRYPT_DB_FILE_NAME)
                        initUnencryptDb(context, onDestructiveMigration = onDestructiveMigration)
                        return
                    }
                }
                initEncryptDb(context, dbKey, onDestructiveMigration = onDestructiveMigration)
                clearDbFileIfExist(context, UNENCRYPT_DB_FILE_NAME)
            }
        }

        /**
         * Opens the plain file with SQLCipher, attaches a fresh file under the given key as
         * "encrypted", and copies schema and data into it with sqlcipher_export. Returns true on
         * success. Any exception, including an empty result file, is logged and becomes false, and
         * the caller cleans up the target file.
         */
        private fun migrateToEncryptDb(
            unencryptDBFile: File,
            encryptDBFile: File,
            encryptPw: String
        ): Boolean {
            try {
                XCSLog.i(TAG, "start migrate to encrypted database")
                val startTimeMark = TimeSource.Monotonic.markNow()
                // SQLCipher's native code must be loaded before SQLiteDatabase.openDatabase is
                // called.
                System.loadLibrary("sqlcipher")
                SQLiteDatabase.openDatabase(unencryptDBFile.absolutePath, null, 0).use {
                    // A leftover target from an earlier failed run is removed so the export starts
                    // from an empty file.
                    if (encryptDBFile.exists()) {
                        encryptDBFile.delete()
                    }
                    // The result is only logged and does not stop the export.
                    val createDbFileResult = encryptDBFile.createNewFile()
                    XCSLog.i(TAG, "createDbFile ${encryptDBFile.name} result: $createDbFileResult")
                    it.rawExecSQL(
                        "ATTACH DATABASE '${encryptDBFile.absolutePath}' AS encrypted KEY '$encryptPw';"
                    )
                    // Copies the schema and data of the main database into the attached one.
                    it.rawExecSQL("SELECT sqlcipher_export('encrypted');")
                    it.rawExecSQL("DETACH DATABASE encrypted;")

                    // A zero-length target means nothing was written; throwing sends this case
                    // into the catch and a false result.
                    if (encryptDBFile.length() <= 0) {
                        throw Exception("数据库迁移失败，文件大小为0")
                    }
                }
                XCSLog.i(TAG, "Successfully migrated to encrypted database, time spend: ${startTimeMark.elapsedNow().inWholeMilliseconds} ms")
                return true
            } catch (e: Exception) {
                XCSLog.e(TAG, "Error migrating to encrypted database", e)
                return false
            }
        }

        /**
         * Mirror of migrateToEncryptDb. It opens the encrypted file with the key, attaches a new
         * file as "plaintext" and exports into it. Any exception makes it return false, so the
         * caller falls back to the encrypted file.
         */
        private fun migrateToUnencryptDb(
            encryptDBFile: File,
            unencryptDBFile: File,
            encryptPw: String
        ): Boolean {
            try {
                XCSLog.i(TAG, "start migrate to unencrypted database")
                val startTimeMark = TimeSource.Monotonic.markNow()
                System.loadLibrary("sqlcipher")
                SQLiteDatabase.openDatabase(encryptDBFile.absolutePath, encryptPw, null, 0, null)
                    .use {
                        // A leftover plain file from an earlier run is removed before the export
                        // writes a new one.
                        if (unencryptDBFile.exists()) {
                            unencryptDBFile.delete()
                        }
                        val createDbFileResult = unencryptDBFile.createNewFile()
                        XCSLog.i(TAG, "createDbFile ${unencryptDBFile.name} result: $createDbFileResult")
                        it.rawExecSQL(
                            "ATTACH DATABASE '${unencryptDBFile.absolutePath}' AS plaintext KEY '';"
                        )
                        it.rawExecSQL(
                            "SELECT sqlcipher_export('plaintext');"
                        )
                        it.rawExecSQL("DETACH DATABASE plaintext;")

                        // Same empty-file check as the encrypt direction; it turns an export that
                        // wrote nothing into a false result.
                        if (unencryptDBFile.length() <= 0) {
                            throw Exception("数据库迁移失败，文件大小为0")
                        }
                    }
                XCSLog.i(
                    TAG,
                    "Successfully migrated to unencrypted database, time spend: ${startTimeMark.elapsedNow().inWholeMilliseconds} ms"
                )
                return true
            } catch (e: Exception) {
                XCSLog.e(TAG, "Error migrating to unencrypted database", e)
                return false
            }
        }

        /**
         * deleteDatabase runs only when the main file exists. The -shm and -wal files are then
         * checked and deleted separately, so side files left behind without a main file are
         * removed too. Missing files and failed deletes are only logged.
         */
        private fun clearDbFileIfExist(context: Context, dbName: String) {
            XCSLog.i(TAG, "start clear old db:${dbName}")
            val oldDbFile = context.getDatabasePath(dbName)
            val oldDbShmFile = context.getDatabasePath("${dbName}-shm")
            val oldDbWalFile = context.getDatabasePath("${dbName}-wal")
            if (oldDbFile.exists()) {
                val success = context.deleteDatabase(dbName)
                XCSLog.i(TAG, "delete ${dbName}: $success")
            } else {
                XCSLog.i(TAG, "No ${oldDbFile.name} exist, ignore")
            }

            if (oldDbShmFile.exists()) {
                val success = oldDbShmFile.delete()
                XCSLog.i(TAG, "delete ${oldDbShmFile.name}: $success")
            } else {
                XCSLog.i(TAG, "No ${oldDbShmFile.name} exist, ignore")
            }

            if (oldDbWalFile.exists()) {
                val success = oldDbWalFile.delete()
                XCSLog.i(TAG, "delete ${oldDbWalFile.name}: $success")
            } else {
                XCSLog.i(TAG, "No ${oldDbWalFile.name} exist, ignore")
            }
        }

        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner one stops two threads that both saw null from building twice. If INSTANCE is
         * already set, it is returned as is, even if it was built over the plain file, and the key
         * goes unused.
         */
        private fun initEncryptDb(
            context: Context,
            dbKey: String,
            onDestructiveMigration: (() -> Unit)? = null
        ): AppDatabase =
            INSTANCE ?: synchronized(this) {
                XCSLog.i(TAG, "initEncryptDb")

                INSTANCE ?: run {
                    System.loadLibrary("sqlcipher")
                    val dbFile = context.getDatabasePath(ENCRYPT_DB_FILE_NAME)
                    // The key string is passed as its UTF-8 bytes, so the same string has to come
                    // back on every launch for this file to open.
                    val passphrase: ByteArray = dbKey.toByteArray(Charsets.UTF_8)
                    val factory = SupportOpenHelperFactory(passphrase)
                    Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        dbFile.absolutePath
                    )
                        .openHelperFactory(factory)
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .addMigrations(MIGRATION_4_5)
                        .addMigrations(MIGRATION_5_6)
                        .addMigrations(MIGRATION_6_7)
                        .addMigrations(MIGRATION_7_8)
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .addCallback(object : RoomDatabase.Callback() {
                            // Room calls this after it drops and recreates all tables, which this
                            // builder allows only on a version downgrade. The caller's hook can
                            // then react to the lost data.
                            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                                onDestructiveMigration?.invoke()
                            }
                        })
                        .build()
                        .also { INSTANCE = it }
                }
            }

        /**
         * Same locking and migration chain as initEncryptDb, but it uses Room's default open
         * helper and the bare file name, which Room resolves in the app's database directory.
         */
        private fun initUnencryptDb(
            context: Context,
            onDestructiveMigration: (() -> Unit)? = null
        ): AppDatabase =
            INSTANCE ?: synchronized(this) {
                XCSLog.i(TAG, "initUnencryptDb")
                INSTANCE ?: run {
                    Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        UNENCRYPT_DB_FILE_NAME,
                    )
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .addMigrations(MIGRATION_4_5)
                        .addMigrations(MIGRATION_5_6)
                        .addMigrations(MIGRATION_6_7)
                        .addMigrations(MIGRATION_7_8)
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .addCallback(object : RoomDatabase.Callback() {
                            // Same downgrade-only hook as in the encrypted builder.
                            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                                onDestructiveMigration?.invoke()
                            }
                        })
                        .build()
                        .also { INSTANCE = it }
                }
            }

        /**
         * Only reads the field. Calling it before initDatabase has built an instance throws
         * NullPointerException.
         */
        fun getDatabase(context: Context): AppDatabase = INSTANCE!!
    }
}
