/*
 * Predicate that accepts a NumberViewModel whose number equals the given value exactly, with no
 * normalization.
 */
package com.pelmebex.talker.settings.details

internal class RosterSipIdMatch(private val number: String): (NumberViewModel) -> Boolean {
    override fun invoke(it: NumberViewModel): Boolean = (it.number == number)
}
