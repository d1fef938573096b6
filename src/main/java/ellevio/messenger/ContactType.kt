/*
 * Enumerates five contact categories as plain constants without fields or behavior.
 */
package ellevio.messenger

enum class ContactType {
    PERSONAL,
    DEVICE,
    MESSAGE,
    WEBCHAT,
    UNKNOWN
}
