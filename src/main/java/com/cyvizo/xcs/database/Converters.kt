/*
 * Room converters turning nullable Date values into epoch-millisecond Longs and back; null stays
 * null.
 */
package com.cyvizo.xcs.database

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
