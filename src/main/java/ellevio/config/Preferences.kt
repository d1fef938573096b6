/*
 * Wraps a SharedPreferences store so that subclasses can declare typed properties by delegation,
 * each reading and writing the entry keyed by the property's name. Reads go through the shared
 * cache first. On a miss a delegate reads storage once and caches the result, including null, so
 * later reads don't touch storage and don't see changes made outside these delegates. Writes
 * update the cache and then apply an asynchronous edit. Optional delegates read an absent entry as
 * null and remove the entry when set to null, while OpenProperty delegates fall back to their
 * default.
 */
package ellevio.config

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base class to manipulate shared preferences.
 */
open class Preferences(val preferenceName: SharedPreferenceNames, prefs: SharedPreferences) : SharedPreferences by prefs  {

    /**
     * Uses the runtime class, so each subclass gets its own simple name.
     */
    protected val TAG = javaClass.simpleName

    /**
     * Derives the backing store from the same name that becomes preferenceName.
     */
    constructor(context: Context, name: SharedPreferenceNames) : this(name, name.asSharedPreferences(context))

    /**
     * Keyed by property name and shared by every delegate of this instance; a key mapped to null
     * records an entry that was read as absent or set to null.
     */
    protected val cache = sortedMapOf<String, Any?>()

    open fun eraseAll() {
        // Throws IllegalArgumentException for the DEFAULT store, so only named stores can be
        // wiped.
        require(preferenceName != SharedPreferenceNames.DEFAULT)
        edit().clear().apply()
        // The cache is cleared as well, otherwise delegates would keep returning values erased
        // from storage.
        cache.clear()
    }

    /**
     * The 0 and the empty string only select the storage type; these properties read as null when
     * unset.
     */
    inner class OptLongPreference : OptionalProperty<Long>(0)
    inner class OptStringPreference : OptionalProperty<String>("")
    inner class BoolPreference(defaultValue: Boolean): OpenProperty<Boolean>(defaultValue)
    inner class LongPreference(defaultValue: Long): OpenProperty<Long>(defaultValue)
    inner class IntPreference(defaultValue: Int): OpenProperty<Int>(defaultValue)
    inner class StringPreference(defaultValue: String): OpenProperty<String>(defaultValue)
    inner class FloatPreference(defaultValue: Float): OpenProperty<Float>(defaultValue)

    /**
     * typeValue is never returned; its runtime type picks the getter, and types other than
     * Boolean, Long, Int and String read as null.
     */
    open inner class OptionalProperty<T : Any> (val typeValue: T?)
        : ReadWriteProperty<SharedPreferences, T?> {
        override fun getValue(thisRef: SharedPreferences, property: KProperty<*>): T? {
            return try {
                val key = property.name
                // Example: the first read of an unset OptLongPreference caches null and returns
                // it, and later reads return that cached null without checking storage.
                if (!cache.containsKey(key))
                    (if (thisRef.contains(property.name))
                        when (typeValue) {
                            is Boolean -> thisRef.getBoolean(property.name, false)
                            is Long -> thisRef.getLong(property.name, 0)
                            is Int -> thisRef.getInt(property.name, 0)
                            is String -> thisRef.getString(property.name, null)
                            else -> null
                        }
                    else
                        null).also { cache[key] = it } as T?
                else
                    cache[key] as T?
            } catch (e: Throwable) {
                // Any failure, such as a cast error from a stored value of another type, reads as
                // null and is not cached.
                null
            }
        }

        override fun setValue(thisRef: SharedPreferences, property: KProperty<*>, value: T?) {
            val key = property.name
            // The cache is set before the edit, so reads see the new value at once; a value of an
            // unlisted type is cached but nothing is written.
            cache[key] = value
            with (thisRef.edit()) {
                when {
                    value == null -> { // do not set anything and rather erase the entry
                        this.remove(key)
                    }
                    value is Boolean -> {
                        this.putBoolean(key, value)
                    }
                    value is Long -> {
                        this.putLong(key, value)
                    }
                    value is Int -> {
                        this.putInt(key, value)
                    }
                    value is String -> {
                        this.putString(key, value)
                    }
                }
                // apply() commits asynchronously and reports no failure.
                this.apply()
            }
        }
    }

    inner class OptStringSetPreference : ReadWriteProperty<SharedPreferences, Set<String>?> {
        override fun getValue(thisRef: SharedPreferences, property: KProperty<*>): Set<String>? {
            return try {
                val key = property.name
                // Same caching scheme as OptionalProperty, reading the entry with getStringSet.
                if (!cache.containsKey(key))
                    (if (thisRef.contains(property.name))
                        thisRef.getStringSet(property.name, null)
                    else
                        null).also { cache[key] = it }
                else
                    cache[key] as? Set<String>
            } catch (e: Throwable) {
                null
            }
        }

        override fun setValue(thisRef: SharedPreferences, property: KProperty<*>, value: Set<String>?) {
            val key = property.name
            cache[key] = value
            with (thisRef.edit()) {
                if (value == null) { // do not set anything and rather erase the entry
                    this.remove(key)
                } else
                    thisRef.edit().putStringSet(property.name, value).apply()
                this.apply()
            }
        }
    }

    /**
     * defaultValue both picks the storage type and is returned for absent entries, cached nulls
     * and failed reads.
     */
    open inner class OpenProperty<T : Any> (val defaultValue: T)
        : ReadWriteProperty<SharedPreferences, T> {
        override fun getValue(thisRef: SharedPreferences, property: KProperty<*>): T =
            getValue(thisRef, property.name)

        /**
         * Taking a plain key name lets subclasses use keys that aren't property names.
         */
        protected fun getValue(thisRef: SharedPreferences, propertyName: String): T {
            return try {
                // Example: BoolPreference(false) with no stored entry returns getBoolean's
                // fallback false and caches it, so storage is read only once.
                if (!cache.containsKey(propertyName))
                    // Types other than Boolean, Long, Int, Float and String return the default
                    // without reading storage.
                    when (defaultValue) {
                        is Boolean -> thisRef.getBoolean(propertyName, defaultValue)
                        is Long -> thisRef.getLong(propertyName, defaultValue)
                        is Int -> thisRef.getInt(propertyName, defaultValue)
                        is Float -> thisRef.getFloat(propertyName, defaultValue)
                        is String -> thisRef.getString(propertyName, defaultValue)
                        else -> defaultValue
                    }.also { cache[propertyName] = it } as T
                else
                    (cache[propertyName] ?: defaultValue) as T
            } catch (e: Throwable) {
                // The default is returned without being cached, so the next read tries storage
                // again.
                defaultValue
            }
        }

        override fun setValue(thisRef: SharedPreferences, property: KProperty<*>, value: T)
            = setValue(thisRef, property.name, value)

        protected fun setValue(thisRef: SharedPreferences, propertyName: String, value: T) {
            // T is non-null here, so unlike OptionalProperty there is no removal case.
            cache[propertyName] = value
            with (thisRef.edit()) {
                when (value) {
                    is Boolean -> this.putBoolean(propertyName, value)
                    is Long -> this.putLong(propertyName, value)
                    is Int -> this.putInt(propertyName, value)
                    is Float -> this.putFloat(propertyName, value)
                    is String -> this.putString(propertyName, value)
                }
                this.apply()
            }
        }
    }
}
