/*
 * Writes a string collection as a JSON array on any JsonWriter.
 */
package ru.ok.android.api.core

import java.io.IOException
import ru.ok.android.api.json.JsonWriter

@Throws(IOException::class)
fun JsonWriter.vectorValue(values: Collection<String>) {
    // After the smart cast the member vectorValue wins over this extension, so this call does not
    // recurse.
    if (this is VectorApiWriter) {
        vectorValue(values)
    } else {
        beginArray()
        for (v in values) {
            nullableValue(v)
        }
        endArray()
    }
}
