/*
 * Checks DynamicLruMemoryCache, whose constructor takes the free heap it must keep. With a reserve
 * of 1, the cache acts as a plain keyed store. With a reserve no runtime can meet, it keeps
 * nothing it is given. A reserve of 0 is rejected with IllegalArgumentException.
 */
package ellevio.media.utils

import android.app.Application
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DynamicLruMemoryCacheTest {

    /**
     * A 10 by 10 ARGB_8888 bitmap, 400 bytes of pixels.
     */
    private fun bitmap() = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)

    @Test
    fun keepsBitmapsWhileMemoryLasts() {
        val cache = DynamicLruMemoryCache(1)
        val a = bitmap()
        val b = bitmap()
        assertTrue(cache.put("a", a))
        assertTrue(cache.put("b", b))
        // A null key is refused, and put reports false.
        assertFalse(cache.put(null, a))
        assertSame(a, cache.get("a"))
        assertEquals(setOf("a", "b"), cache.keys().toSet())

        val a2 = bitmap()
        // Putting an existing key replaces its bitmap. remove then returns the bitmap it took out,
        // and a later get finds nothing.
        cache.put("a", a2)
        assertSame(a2, cache.get("a"))
        assertSame(b, cache.remove("b"))
        assertNull(cache.get("b"))

        cache.clear()
        assertTrue(cache.keys().isEmpty())
    }

    @Test
    fun evictsEverythingWhenMemoryIsShort() {
        // more free heap is asked for than the runtime can ever give, so each check trims the cache
        val cache = DynamicLruMemoryCache(Long.MAX_VALUE / 4)
        // put still reports true, yet the entry is already gone when read back.
        assertTrue(cache.put("a", bitmap()))
        assertNull(cache.get("a"))
        assertTrue(cache.keys().isEmpty())
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesNoReserve() {
        DynamicLruMemoryCache(0)
    }
}
