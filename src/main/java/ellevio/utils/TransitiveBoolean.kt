/*
 * Models a switch as settled or transitioning; asBoolean is null during either transition, and the
 * companion maps a Boolean to settled or transitional states.
 */
package ellevio.utils

enum class TransitiveBoolean {
    OFF, TURNING_ON, ON, TURNING_OFF;

    val asBoolean: Boolean?
        get() = when (this) {
            OFF -> false
            ON -> true
            else -> null
        }

    companion object {
	    inline fun fromBoolean(value: Boolean): TransitiveBoolean =
            if (value) ON else OFF

        fun turningTo(value: Boolean): TransitiveBoolean =
            if (value) TURNING_ON else TURNING_OFF
    }
}
