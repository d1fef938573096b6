/*
 * Hands out content URIs for cached files and resolves them back, keeping at most MAX_SIZE entries
 * and dropping the oldest first. The map and the recency list always change together, so eviction
 * removes the matching entry.
 */
package ellevio.classes

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.LinkedList
import ellevio.utils.keyByValue
import ellevio.utils.randomCleanUUID

class CachedFileRepositoryImpl(context: Context) : CachedFileRepository
{
    private val uriToFile = LinkedHashMap<String, CachedFileRepository.Item>()
    private val uriList = LinkedList<String>()
    private val authority: String

    init
    {
        // Searches this app's providers for CachedFileProvider so the URIs built in addFile carry
        // its authority; orEmpty is the fallback when none matches.
        val providers = context.packageManager.queryContentProviders(
            context.packageName,
            android.os.Process.myUid(),
            0)
        authority = providers?.find { it.name == CachedFileProvider::class.java.name }?.authority.orEmpty()
    }

    override fun addFile(file: File, name: String): Uri
    {
        // When keyByValue yields a key, that URI is returned, nothing is added, and the entry
        // keeps its place in uriList.
        uriToFile.keyByValue(file)?.let { return Uri.parse(it) }

        val cleanId = randomCleanUUID()
        // Each of | ? * < > : / [ ] ' + and the double quote becomes an underscore, so a/b:c.txt
        // becomes a_b_c.txt; the Item keeps the unsanitized name.
        val cleanName = name.replace("[|?*<\":>+\\[\\]/']".toRegex(), "_")
        val path = "content://$authority/$cleanId/$cleanName"

        uriToFile[path] = CachedFileRepository.Item(file, name)
        // Newest first: the loop trims from the tail, so the 101st add evicts the oldest URI from
        // both collections.
        uriList.addFirst(path)

        while (uriList.size > MAX_SIZE)
        {
            uriToFile.remove(uriList.removeLast())
        }

        return Uri.parse(path)
    }

    override fun itemByUri(uri: Uri): CachedFileRepository.Item?
    {
        // Matches only the exact string built in addFile.
        return uriToFile[uri.toString()]
    }

    override fun clear()
    {
        uriToFile.clear()
        uriList.clear()
    }

    companion object
    {
        private const val MAX_SIZE = 100
    }
}
