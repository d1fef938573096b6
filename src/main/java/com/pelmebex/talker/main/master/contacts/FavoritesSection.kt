/*
 * Lets a favorites section collect favorites from Source sections and react to their changes.
 */
package com.pelmebex.talker.main.master.contacts

interface FavoritesSection
{
    fun onSectionChanged(section: Section);

    interface Source {
        var favoritesEnabled: Boolean;

        val favorites: List<ContactViewModel>;
    }

}
