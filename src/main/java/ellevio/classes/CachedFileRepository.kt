/*
 * Declares a store that gives cached files content URIs and resolves those URIs back to the file
 * and its name.
 */
package ellevio.classes

import android.net.Uri
import java.io.File

interface CachedFileRepository
{
    class Item(
        val file: File,
        val name: String
    )

    fun addFile(file: File, name: String): Uri

    fun itemByUri(uri: Uri): Item?

    fun clear()
}
