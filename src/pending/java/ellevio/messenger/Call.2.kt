package ellevio.messenger

import com.pelmebex.sip.ICall

import ellevio.utils.unescapeSimpleSlash

/**
 * Takes the text after the first colon of switchCallID, so "x:42" gives "42"; with no colon the
 * whole id is returned.
 */
val ICall.xcommCallId: String
    get() = switchCallID.substringAfter(":")

val String.sipUriDisplayName: String?
    get() {
        val nameAndAddr = this.substringBeforeLast("<")
        return when {
            // No "<" in the string: the display name is everything before the first ";", e.g.
            // "a@b;tag=1" gives "a@b".
            nameAndAddr == this -> {
                substringBefore(";")
            }
            else -> {
                // The display name is the quoted part before the "<address>"
                val dispNameFrom = nameAndAddr.indexOf("\"")
                val dispNameTo = nameAndAddr.lastIndexOf("\"")
                // Fewer than two quote marks gives no display name.
                if (dispNameFrom == -1 || dispNameTo == -1 || dispNameFrom >= dispNameTo)
                    null
                else {
                    val dispName = nameAndAddr.substring(dispNameFrom+1, dispNameTo)
                    // For "\"Bob\" <sip:x>" the quoted part is "Bob", then it is unescaped.
                    unescapeSimpleSlash(dispName)
                }
            }
        }
    }
