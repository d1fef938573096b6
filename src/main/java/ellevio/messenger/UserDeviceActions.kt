/*
 * Pairs each device change action with a past-tense string value.
 */
package ellevio.messenger

enum class UserDeviceActions (val value: String) {
    ADD("added"),
    REMOVE("removed"),
    UPDATE("updated")
}
