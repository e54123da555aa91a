/*
 * Provides the app's Room database of recipients and SMS logs; getDatabase builds it once per
 * process and hands the same instance to every caller, and each table is reached through its DAO
 * accessor.
 */
package com.example.quicksalesms.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [RecipientEntity::class, SmsLogEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun recipientDao(): RecipientDao
    abstract fun smsLogDao(): SmsLogDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so that two threads passing the first null check
                // together still build only one instance; the application context keeps the
                // database from holding on to a single screen.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "quicksalesms_database"
                )
                    .fallbackToDestructiveMigration() // Reconstruye la BD al actualizar el esquema
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
