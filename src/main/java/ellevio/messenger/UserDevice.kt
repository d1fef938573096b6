/*
 * Holds one device of a user and builds its display title and description.
 */
package ellevio.messenger

class UserDevice(
    val globalId: String,
    val model: String = "",
    val os: String = "",
    val ip: String = "",
    val country: String = "",
    val status: Status = Status.EMPTY,
    ) {
    fun title(): String {
        // A blank model becomes Unknown device, and os follows a comma only when non-blank, e.g.
        // Unknown device, Android.
        val model = if (model.isBlank()) "Unknown device" else model
        return "$model${if (os.isBlank()) "" else ", $os"}"
    }

    fun description(): String {
        return "$ip${if (country.isBlank()) "" else " – $country"}"
    }
}
