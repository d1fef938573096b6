/*
 * Keeps bitmaps in an access-ordered map and evicts the least recently used ones when the heap the
 * runtime has not yet claimed drops below minRemaining. get and put both end with checkMemory.
 * checkMemory turns the shortfall into a target size and calls trimToSize. size holds the summed
 * bitmap bytes and is changed under the object's lock.
 */
package ellevio.media.utils

import android.graphics.Bitmap
import com.nostra13.universalimageloader.cache.memory.MemoryCache

/**
 * Available memory amount is monitored and if there is not enough free space then cache is trimmed.
 */
class DynamicLruMemoryCache(private val minRemaining: Long) : MemoryCache {
    private var size: Long = 0

    private val map: LinkedHashMap<String, Bitmap>

    init {
        if (minRemaining <= 0) {
            throw IllegalArgumentException("minRemaining <= 0")
        }
        // The true flag orders entries by access, so the iterator's first entry is the least
        // recently used one, which trimToSize removes first.
        this.map = LinkedHashMap(0, 0.75f, true)
    }

    override fun get(key: String?): Bitmap? {
        if (key == null) {
            return null
        }

        val bitmap: Bitmap?
        synchronized(this) {
            bitmap = map[key]
        }
        // Even a read can trigger eviction.
        checkMemory()
        return bitmap
    }

    override fun put(key: String?, value: Bitmap?): Boolean {
        if (key == null || value == null) {
            return false
        }
        synchronized(this) {
            // For a replaced key the new size is added first and the old one taken off after.
            size += sizeOf(value)
            val previous = map.put(key, value)
            if (previous != null) {
                size -= sizeOf(previous)
            }
        }
        checkMemory()
        return true
    }

    private fun checkMemory() {
        val memoryLeft = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
        if (memoryLeft < minRemaining) {
            // Shrinks the cache by the shortfall. Example: minRemaining 8 MB, 5 MB left and size
            // 20 MB give a target of 17 MB; a shortfall larger than size gives 0.
            val newSize = size - (minRemaining - memoryLeft)
            trimToSize(if (newSize < 0) 0 else newSize)
        }
    }

    private fun trimToSize(maxSize: Long) {
        while (true) {
            var key: String
            var value: Bitmap
            synchronized(this) {
                // A negative total, or a non-zero total with nothing stored, is reset to 0 and
                // ends the trim.
                if (size < 0 || map.isEmpty() && size != 0L) {
                    size = 0
                    return
                }
                if (size <= maxSize || map.isEmpty()) {
                    return
                }

                val toRemove = map.entries.iterator().next()
                key = toRemove.key
                value = toRemove.value
                map.remove(key)
                size -= sizeOf(value)
            }
        }
    }

    override fun remove(key: String?): Bitmap? {
        if (key == null) {
            return null
        }

        synchronized(this) {
            val previous = map.remove(key)
            if (previous != null) {
                size -= sizeOf(previous)
            }
            return previous
        }
    }

    override fun keys(): MutableCollection<String> {
        synchronized(this) {
            // Returns a copy, so callers can iterate while the cache changes.
            return HashSet(map.keys)
        }
    }

    override fun clear() {
        trimToSize(-1)  // -1 will evict 0-sized elements
    }

    private fun sizeOf(value: Bitmap): Long {
        // Byte count as rowBytes times height; for example rowBytes 400 and height 50 give 20000.
        return value.rowBytes.toLong() * value.height
    }

    @Synchronized
    override fun toString(): String {
        return String.format("LruCache[minRemaining=%d]", minRemaining)
    }
}
