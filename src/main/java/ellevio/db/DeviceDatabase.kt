/*
 * Keeps a local SQLite table of user devices, one row per globalId, with each device's status
 * flattened into four columns. Every read and write takes the SQLiteDatabase from the caller and
 * logs failures instead of throwing them. The table is created on demand on create, upgrade and
 * downgrade.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.messenger.UserDevice
import ellevio.singletons.Log

class DeviceDatabase(ctx: Context) : SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

	companion object {
		val DATABASE_NAME = "devices.db"
		private const val DATABASE_VERSION = 1

		private const val TABLE_NAME = "devices"

		private const val cGlobalId = "globalId"
		private const val cModel = "model"
		private const val cOS = "os"
		private const val cIP = "ip"
		private const val cCountry = "country"
		private const val cStatusType = "status_type"
		private const val cStatusText = "status_text"
		private const val cStatusLastSeen = "status_lastSeen"
		private const val cStatusDeviceType = "status_deviceType"

		private val TAG = DeviceDatabase::class.java.name
	}

	/**
	 * A single worker thread, so tasks submitted here run one at a time in submission order.
	 */
	val queue: ExecutorService = Executors.newSingleThreadExecutor()
	private fun checkTable(db: SQLiteDatabase) {
		// Passing true makes this CREATE TABLE IF NOT EXISTS, so it is harmless on an existing
		// table; globalId as primary key is what lets update replace by id.
		db.createTable(TABLE_NAME, true,
			cGlobalId to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
			cModel to TEXT,
			cOS to TEXT,
			cIP to TEXT,
			cCountry to TEXT,
			cStatusType to INTEGER,
			cStatusText to TEXT,
			cStatusLastSeen to INTEGER,
			cStatusDeviceType to INTEGER
		)
	}


	fun cleanup(db: SQLiteDatabase) {
		// Removes every row but keeps the table.
		db.delete(TABLE_NAME)
	}

	override fun onCreate(db: SQLiteDatabase) = checkTable(db)
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		// Only a stored version older than the current one loses its rows; otherwise checkTable
		// leaves the existing table unchanged.
		if (oldVersion < DATABASE_VERSION) db.dropTable(TABLE_NAME, true)
		checkTable(db)
	}

	override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		if (oldVersion > DATABASE_VERSION) db.dropTable(TABLE_NAME, true)
		checkTable(db)
	}

	override fun onOpen(db: SQLiteDatabase) {
	}

	fun retrieveAll(db: SQLiteDatabase): List<UserDevice> {
		try {
			// Column order must match fullRowParser's parameters, which are mapped by position;
			// use closes the cursor even when parsing throws.
			return db.select(TABLE_NAME, cGlobalId, cModel, cOS, cIP, cCountry, cStatusType, cStatusText, cStatusLastSeen, cStatusDeviceType).doExec().use {
				it.parseList(fullRowParser)
			}
		} catch (e: Exception) {
			// a row of an unexpected type means the stored data is unusable, so it is dropped
			if (e is ClassCastException) cleanup(db)
			Log.e(TAG, "#retrieveAll #error $e")
			return emptyList()
		}
	}

	/**
	 * Integer columns arrive as Long and are narrowed with toInt; a status_type of 2 becomes
	 * StatusType.byOrdinal(2).
	 */
	private val fullRowParser = rowSafeParser { globalId: String, model: String, os: String, ip: String, country: String, statusType: Long, statusText: String, lastSeen: Long, type: Long ->
		UserDevice(globalId, model, os, ip, country, Status(StatusType.byOrdinal(statusType.toInt()), statusText, lastSeen, type.toInt()))
	}


	fun insert(db: SQLiteDatabase, device: UserDevice) {
		try {
			// A second insert with an existing globalId breaks the primary key and is only logged,
			// so the stored row stays unchanged; a null status text is stored as an empty string.
			db.insertOrThrow(TABLE_NAME, cGlobalId to device.globalId, cModel to device.model, cOS to device.os, cIP to device.ip, cCountry to device.country,
				cStatusType to device.status.type.value, cStatusText to (device.status.text ?: ""), cStatusLastSeen to device.status.lastSeen, cStatusDeviceType to device.status.deviceType
			)
		} catch (e: Exception) {
			Log.e(TAG, "#insert #error $e")
		}
	}

	fun update(db: SQLiteDatabase, device: UserDevice) {
		try {
			// Replace overwrites any row with the same globalId and otherwise inserts, so this
			// also stores new devices.
			db.replaceOrThrow(TABLE_NAME, cGlobalId to device.globalId, cModel to device.model, cOS to device.os, cIP to device.ip, cCountry to device.country,
				cStatusType to device.status.type.value, cStatusText to (device.status.text ?: ""), cStatusLastSeen to device.status.lastSeen, cStatusDeviceType to device.status.deviceType
			)
		} catch (e: Exception) {
			Log.e(TAG, "#update #error $e")
		}
	}

	fun delete(db: SQLiteDatabase, deviceId: String) {
		try {
			// The id is bound as an argument; an unknown id deletes nothing.
			db.delete(TABLE_NAME, "$cGlobalId = ?", arrayOf(deviceId))
		} catch (e: Exception) {
			Log.e(TAG, "#delete #error $e")
		}
	}
}
