/*
 * Maps a raw value to its entry through a fixed lookup table, lowercasing String keys first unless
 * lowerCase is false.
 */
package ellevio.classes

open class EnumCompanion<T, V>(
  private val lookup: Map<V, T>,
  private val lowerCase: Boolean = true
) {
  fun byOrdinal(value: V?): T? {
    var key = value
    if (lowerCase && value is String) {
      @Suppress("UNCHECKED_CAST")
      key = value.lowercase() as V
    }
    return lookup[key]
  }
}
