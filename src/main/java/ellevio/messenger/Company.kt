/*
 * Serializable employer, department and position, each defaulting to empty; EMPTY is that
 * all-default instance.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
data class Company (
    val name: String  = "",
    val department: String  =  "",
    val position: String  = "" ) {
        companion object {
            val EMPTY = Company()
        }
    }
