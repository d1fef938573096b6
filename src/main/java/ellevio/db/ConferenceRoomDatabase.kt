/*
 * Persists ConferenceRoom records in a one-table SQLite database keyed by account, converting rows
 * to and from the model through one shared row parser. Reads go through retrieveAll and retrieve,
 * and writes go through replace, updateAll and remove. Every method takes its SQLiteDatabase from
 * the caller. Stored JSON member lists, enum ordinals and nullable numbers are mapped back with
 * defaults. Most read and write errors are logged and turned into empty results instead of being
 * thrown.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.serializer
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import ellevio.config.BuildType
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.FullName
import ellevio.serialization.json
import ellevio.singletons.Log

internal class ConferenceRoomDatabase(ctx: Context):
	SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
	companion object {
		val DATABASE_NAME = "conference_rooms.db"
		/**
		 * Any version change, up or down, drops the table and recreates it, so changing this
		 * number discards all stored rooms.
		 */
		private const val DATABASE_VERSION = 3

		private const val TABLE_NAME = "rooms"
		private const val cAccount = "account"
		private const val cName = "name"
		private const val cNumber = "number"
		private const val cRoomSize = "size"
		private const val cCreator = "creator"
		private const val cUsage = "usage"
		private const val cAuth = "auth"
		private const val cMembers = "members"

		private val TAG = ConferenceRoom::class.java.name
	}

	/**
	 * This is a single-thread executor, so tasks submitted to it run one at a time in submission
	 * order.
	 */
	val queue: ExecutorService = Executors.newSingleThreadExecutor()

	/**
	 * createTable is called with ifNotExists set to true, so calling this on an existing table
	 * does nothing.
	 */
	private fun checkTable(db: SQLiteDatabase) {
		db.createTable(TABLE_NAME, true
			, cAccount to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE
			, cName to TEXT + NOT_NULL
			, cNumber to TEXT + NOT_NULL
			, cRoomSize to INTEGER
			, cCreator to TEXT
			, cUsage to INTEGER
			, cAuth to INTEGER
			, cMembers to TEXT
		)
	}

	fun cleanup(db: SQLiteDatabase) {
		db.delete(TABLE_NAME)
	}

	override fun onCreate(db: SQLiteDatabase) {
		checkTable(db)
	}

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		if (oldVersion < DATABASE_VERSION) {
			db.dropTable(TABLE_NAME, true)
		}
		checkTable(db)
	}

	override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		if (oldVersion > DATABASE_VERSION) {
			db.dropTable(TABLE_NAME, true)
		}
		checkTable(db)
	}

	override fun onOpen(db: SQLiteDatabase) {
	}

	/**
	 * A null roomSize, usage or auth becomes 0, and 0 is then the ordinal passed to byOrdinal. A
	 * null or empty members column yields null, and malformed members JSON is logged and also
	 * yields null instead of failing the row.
	 */
	private val fullRowParser: RowParser<ConferenceRoom> = rowSafeParser { account: String
		, name: String
		, number: String
		, roomSize: Long?
		, creator: String?
		, usage: Long?
		, auth: Long?
		, members: String? ->
		ConferenceRoom(account
			, FullName(name)
			, number
			, roomSize?.toInt() ?: 0
			, creator
			, ConferenceRoom.UsageStrategy.byOrdinal(usage?.toInt() ?: 0)
			, ConferenceRoom.AuthStrategy.byOrdinal(auth?.toInt() ?: 0)
			, try { if (members == null || members.isEmpty()) {
				null
			} else {
				json.serializersModule.run { json.decodeFromString(ArraySerializer(String.serializer()).nullable, members) }
			}} catch (e: Exception) {
				Log.w(Array<String>::class.java.name, e)
				// Invalid stored members are dropped either way
				BuildType.devFeatures.logs.showValidationExceptions
				null
			}
		)
	}

	fun retrieveAll(db: SQLiteDatabase): List<ConferenceRoom> {
		try {
			return db.select(TABLE_NAME, cAccount, cName, cNumber, cRoomSize, cCreator, cUsage, cAuth, cMembers
				).doExec().use {
					it.parseList(fullRowParser)
				}
		} catch (e: Exception) {
			// A ClassCastException is taken as stored column types not matching the parser, so the
			// whole table is wiped before the empty list is returned.
			if (e is ClassCastException) {
				cleanup(db)
			}
			Log.e(TAG, "#retrieveAll #error $e")
			return listOf()
		}
	}

	fun retrieve(db: SQLiteDatabase, account: String): ConferenceRoom? {
		try {
			return db.select(TABLE_NAME, cAccount, cName, cNumber, cRoomSize, cCreator, cUsage, cAuth, cMembers
				).whereSimple("$cAccount = ?", account
				).doExec().use {
					// account is the primary key, so at most one row matches, and parseOpt gives
					// null when none does.
					it.parseOpt(fullRowParser)
				}
		} catch (e: Exception) {
			if (e is ClassCastException) {
				cleanup(db)
			}
			Log.e(TAG, "#retrieve #error $e")
			return null
		}
	}

	/**
	 * Only name.firstName is stored. An empty members list is written as null, so it reads back as
	 * null rather than as an empty list.
	 */
	fun replace(db: SQLiteDatabase, room: ConferenceRoom) {
		try {
			db.replace(TABLE_NAME
				, cAccount to room.account
				, cName to room.name.firstName
				, cNumber to room.number
				, cRoomSize to room.roomSize
				, cCreator to room.creatorAccount
				, cUsage to room.usageStrategy.ordinal
				, cAuth to room.authStrategy.ordinal
				, cMembers to (room.members?.takeIf { it.isNotEmpty() }?.let {
					json.serializersModule.run { json.encodeToString(ArraySerializer(String.serializer()), it) }
				})
			)
		} catch (e: Exception) {
			Log.e(TAG, "#replace #error $e")
		}
	}

	fun updateAll(db: SQLiteDatabase, rooms: List<ConferenceRoom>) {
		// The delete is outside any try, so its errors propagate. A row whose replace fails is
		// only logged and skipped.
		db.delete(TABLE_NAME)
		for (it in rooms) {
			replace(db, it)
		}
	}

	fun remove(db: SQLiteDatabase, account: String) {
		try {
			db.delete(TABLE_NAME, "$cAccount = ?", arrayOf(account))
		} catch (e: Exception) {
			Log.e(TAG, "#remove #error $e")
		}
	}
}
