/*
 * A list section header that may offer an add action.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

class AARulePickSection(
    id: String,
    value: String,
    val canAdd: Boolean
) : AARulePickItem(id, value)
