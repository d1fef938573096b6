package com.pelmebex.talker.settings.details.editors.autoattendant

/**
 * A row of the auto-attendant pick lists: an [id] (empty for "none") and the [value] shown.
 */
open class AARulePickItem(
    val id: String,
    val value: String
)

/**
 * A row that can be picked.
 */
class AARulePickValue(
    id: String,
    value: String
) : AARulePickItem(id, value)
