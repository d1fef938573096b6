package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import ellevio.singletons.Log

internal class CompanyInfoDatabase(ctx: Context): ManagedSQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION)
{
	/**
	 * One worker thread, so queued jobs run in submission order.
	 */
	val queue: ExecutorService = Executors.newSingleThreadExecutor()

	/**
	 * Only the name column is selected, so the parser reads a single string.
	 */
	private val fullRowParser = rowParser { name: String -> name }

	private fun checkTable(db: SQLiteDatabase) = db.createTable(TABLE_NAME, true,
		cAccount to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
		cName to TEXT + NOT_NULL
	)

	fun cleanup(db: SQLiteDatabase)
	{
		db.delete(TABLE_NAME)
	}

	override fun onCreate(db: SQLiteDatabase) = checkTable(db)

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
	{
		// Since the version is 2, opening a version 1 file drops every stored name.
		if (oldVersion < DATABASE_VERSION) db.dropTable(TABLE_NAME, true)
		checkTable(db)
	}

	override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
	{
		if (oldVersion > DATABASE_VERSION) db.dropTable(TABLE_NAME, true)
		checkTable(db)
	}

	/**
	 * The number is matched against the account column; returns null when there is no row or the
	 * query fails.
	 */
	fun nameByNumber(db: SQLiteDatabase, number: String): String? = try
	{
		db.select(TABLE_NAME, cName)
			.whereSimple("$cAccount = ?", number)
			.parseOpt(fullRowParser)
	}
	catch (e: Exception)
	{
		Log.e(TAG, "#one #error $e")
		null
	}

	fun put(db: SQLiteDatabase, number: String, name: String)
	{
		try
		{
			// account is the primary key, so a second put for the same number overwrites the name.
			db.replace(
				TABLE_NAME,
				cAccount to number,
				cName to name
			)
		}
		catch (e: Exception)
		{
			Log.e(TAG, "#replace #error $e")
		}
	}

	companion object
	{
		private val TAG = CompanyInfoDatabase::class.java.name

		val DATABASE_NAME = "companies.db"
		private val DATABASE_VERSION = 2

		private val TABLE_NAME = "data"
		private val cAccount = "account"
		private val cName = "fullName"
	}
}
