/*
 * A serializable holder of storage sizes and limits; every field is nullable and defaults to null.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class CloudStorageInfo(
    val fileSpace: Long? = null,
    val faxSpace: Long? = null,
    val fileMaxSize: Long? = null,
    val bpmFileMaxSize: Long? = null,
    val faxMaxSize: Long? = null
)
