/*
 * Gives each implementing enum entry the string id used as its serialized form.
 */
package ellevio.serialization

interface EnumWithId {
    val id: String
}
