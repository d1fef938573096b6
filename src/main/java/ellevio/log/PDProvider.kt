/*
 * Holds the Item type, which pairs a key string with its text.
 */
package ellevio.log

internal object PDProvider {

    fun getOrPut(pdText: String): Item = TODO()

    class Item(
        val key: String,
        val pdText: String
    )
}
