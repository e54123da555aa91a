package com.example.quicksalesms.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL_NOT_ALLOWED"])
public class RecipientDao_Impl(
  __db: RoomDatabase,
) : RecipientDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecipientEntity: EntityInsertAdapter<RecipientEntity>

  private val __deleteAdapterOfRecipientEntity: EntityDeleteOrUpdateAdapter<RecipientEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecipientEntity = object : EntityInsertAdapter<RecipientEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recipients` (`id`,`name`,`detail`,`type`,`imageUrl`,`imageResName`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecipientEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.detail)
        statement.bindText(4, entity.type)
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImageUrl)
        }
        val _tmpImageResName: String? = entity.imageResName
        if (_tmpImageResName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpImageResName)
        }
      }
    }
    this.__deleteAdapterOfRecipientEntity = object :
        EntityDeleteOrUpdateAdapter<RecipientEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `recipients` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecipientEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override suspend fun insertRecipient(recipient: RecipientEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecipientEntity.insert(_connection, recipient)
  }

  public override suspend fun deleteRecipient(recipient: RecipientEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfRecipientEntity.handle(_connection, recipient)
  }

  public override fun getAllRecipients(): Flow<List<RecipientEntity>> {
    val _sql: String = "SELECT * FROM recipients ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("recipients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfImageResName: Int = getColumnIndexOrThrow(_stmt, "imageResName")
        val _result: MutableList<RecipientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecipientEntity
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          val _tmpDetail: String = _stmt.getText(_columnIndexOfDetail)
          val _tmpType: String = _stmt.getText(_columnIndexOfType)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpImageResName: String?
          if (_stmt.isNull(_columnIndexOfImageResName)) {
            _tmpImageResName = null
          } else {
            _tmpImageResName = _stmt.getText(_columnIndexOfImageResName)
          }
          _item = RecipientEntity(_tmpId,_tmpName,_tmpDetail,_tmpType,_tmpImageUrl,_tmpImageResName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
