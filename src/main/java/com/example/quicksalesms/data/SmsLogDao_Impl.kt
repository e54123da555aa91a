package com.example.quicksalesms.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL_NOT_ALLOWED"])
public class SmsLogDao_Impl(
  __db: RoomDatabase,
) : SmsLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSmsLogEntity: EntityInsertAdapter<SmsLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSmsLogEntity = object : EntityInsertAdapter<SmsLogEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sms_logs` (`smsId`,`address`,`body`,`date`,`status`,`errorMessage`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmsLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.phoneNumber)
        statement.bindText(3, entity.messageBody)
        statement.bindLong(4, entity.timestamp)
        statement.bindText(5, entity.status)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpErrorMessage)
        }
      }
    }
  }

  public override suspend fun insertLog(log: SmsLogEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSmsLogEntity.insert(_connection, log)
  }

  public override fun getAllLogs(): Flow<List<SmsLogEntity>> {
    val _sql: String = "SELECT * FROM sms_logs ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("sms_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SmsLogEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readSmsLogEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLogById(smsId: String): SmsLogEntity? {
    val _sql: String = "SELECT * FROM sms_logs WHERE smsId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, smsId)
        val _result: SmsLogEntity?
        if (_stmt.step()) {
          _result = __readSmsLogEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLogs() {
    val _sql: String = "DELETE FROM sms_logs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readSmsLogEntity(_stmt: SQLiteStatement): SmsLogEntity {
    val _tmpErrorMessage: String?
    val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
    if (_stmt.isNull(_columnIndexOfErrorMessage)) {
      _tmpErrorMessage = null
    } else {
      _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
    }
    return SmsLogEntity(_stmt.getText(getColumnIndexOrThrow(_stmt, "smsId")),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "address")),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "body")),
        _stmt.getLong(getColumnIndexOrThrow(_stmt, "date")),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "status")), _tmpErrorMessage)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
