/*
 * Keeps the whole list of chat folders as one JSON text file at the app database path named
 * databaseName, decoding the file on each read and replacing it on each write.
 */
package ellevio.db

import android.content.Context

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import ellevio.messenger.ChatFolder
import ellevio.serialization.json
import ellevio.singletons.Log

internal class ChatFoldersDatabase(
        val ctx: Context,
        val databaseName: String?
)
{
    fun readAll(): List<ChatFolder>
    {
        // any failure while reading is logged and treated as an empty list
        val folders = try
        {
            // A null databaseName, an empty file and JSON that fails to decode each end as an
            // empty list. Decode errors are logged as warnings, and other errors are logged as
            // errors.
            databaseName?.let { name ->
                ctx.getDatabasePath(name).readText().let { content ->
                    if(content.isEmpty()) null else try
                    {
                        json.decodeFromString<List<ChatFolder>?>(content)
                    }
                    catch(e: Exception)
                    {
                        Log.w(List::class.java.name, e)
                        null
                    }
                }
            }
        }
        catch(e: Throwable)
        {
            Log.e("Utils.suppress", e)
            null
        }

        return folders ?: listOf()
    }

    fun writeAll(folders: List<ChatFolder>)
    {
        // With a null databaseName nothing is written. Otherwise the file is overwritten with the
        // full list, and encode or write failures are not caught here.
        databaseName?.let { name ->
            val content = json.encodeToString<List<ChatFolder>>(folders)

            ctx.getDatabasePath(name).writeText(content)
        }
    }
}
