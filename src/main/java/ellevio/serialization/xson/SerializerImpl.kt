/*
 * Binds the abstract Serializer to a Json instance the caller supplies.
 */
package ellevio.serialization.xson

import kotlinx.serialization.json.Json

class SerializerImpl(override val xson: Json) : Serializer()
