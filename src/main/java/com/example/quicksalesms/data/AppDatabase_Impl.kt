/*
 * Implements AppDatabase for Room. On a new file it creates the recipients and sms_logs tables and
 * stores an identity hash, and on every open it compares both tables column by column against the
 * expected shape before use. It also registers both tables with the invalidation tracker so that
 * Flow queries run again after writes, and it builds each DAO only when it is first requested. No
 * migrations or auto-migration specs are declared, so a version change relies on the builder
 * settings in AppDatabase.
 */
package com.example.quicksalesms.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CANNOT_OVERRIDE_INVISIBLE_MEMBER", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL_NOT_ALLOWED"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to recipientDao() and reused after that; Kotlin's default lazy mode is
   * synchronized, so callers on different threads get the same object.
   */
  private val _recipientDao: Lazy<RecipientDao> = lazy {
    RecipientDao_Impl(this)
  }

  private val _smsLogDao: Lazy<SmsLogDao> = lazy {
    SmsLogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the @Database annotation; the first hash is the value that createAllTables
    // writes into room_master_table, and Room compares the stored value with it when it opens an
    // existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "a654bfb79dc455e8ed1f5028cc9f2adb", "1d649cdef7305e784254c26e3952d714") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column types and nullability here must agree with what onValidateSchema expects, or
        // validation fails the next time the database is opened.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recipients` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `detail` TEXT NOT NULL, `type` TEXT NOT NULL, `imageUrl` TEXT, `imageResName` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_logs` (`smsId` TEXT NOT NULL, `address` TEXT NOT NULL, `body` TEXT NOT NULL, `date` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT, PRIMARY KEY(`smsId`))")
        // A single row with id 42 holds the identity hash, and INSERT OR REPLACE keeps it to that
        // one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a654bfb79dc455e8ed1f5028cc9f2adb')")
      }

      // Drops only the two entity tables; Room calls this when it rebuilds the database
      // destructively, and createAllTables then runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recipients`")
        connection.execSQL("DROP TABLE IF EXISTS `sms_logs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on every open so that writes to either table can notify the
        // queries observing them.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds the expected TableInfo, reads the actual one from the connection
      // and compares the two. The first mismatch returns a failure that names the entity and shows
      // both descriptions, so sms_logs is not checked when recipients already differs.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsRecipients: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, SQL type, not-null flag, primary-key position (1 for the single
        // key column, 0 for the others) and default value (none).
        _columnsRecipients.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipients.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipients.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipients.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // imageUrl and imageResName are the only nullable recipient columns, matching the String?
        // fields of RecipientEntity.
        _columnsRecipients.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipients.put("imageResName", TableInfo.Column("imageResName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecipients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecipients: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecipients: TableInfo = TableInfo("recipients", _columnsRecipients,
            _foreignKeysRecipients, _indicesRecipients)
        val _existingRecipients: TableInfo = read(connection, "recipients")
        if (!_infoRecipients.equals(_existingRecipients)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |recipients(com.example.quicksalesms.data.RecipientEntity).
              | Expected:
              |${_infoRecipients}
              | Found:
              |${_existingRecipients}
              """.trimMargin())
        }
        val _columnsSmsLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSmsLogs.put("smsId", TableInfo.Column("smsId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // date is stored as INTEGER and is the column that getAllLogs sorts by, newest first.
        _columnsSmsLogs.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // errorMessage is the only nullable sms_logs column.
        _columnsSmsLogs.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSmsLogs: TableInfo = TableInfo("sms_logs", _columnsSmsLogs, _foreignKeysSmsLogs,
            _indicesSmsLogs)
        val _existingSmsLogs: TableInfo = read(connection, "sms_logs")
        if (!_infoSmsLogs.equals(_existingSmsLogs)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sms_logs(com.example.quicksalesms.data.SmsLogEntity).
              | Expected:
              |${_infoSmsLogs}
              | Found:
              |${_existingSmsLogs}
              """.trimMargin())
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables and no views; tracking
    // covers exactly the two named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recipients", "sms_logs")
  }

  public override fun clearAllTables() {
    // Deletes all rows from both tables and leaves the tables themselves in place.
    super.performClear(false, "recipients", "sms_logs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO implementation supplies its own list of required converter classes, keyed by its
    // interface.
    _typeConvertersMap.put(RecipientDao::class, RecipientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SmsLogDao::class, SmsLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations exist, so this method and createAutoMigrations both return empty
   * collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the lazily built DAO, so each database instance has one DAO of each
   * kind.
   */
  public override fun recipientDao(): RecipientDao = _recipientDao.value

  public override fun smsLogDao(): SmsLogDao = _smsLogDao.value
}
