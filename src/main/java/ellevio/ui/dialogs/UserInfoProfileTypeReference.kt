/*
 * Subclasses Injekt's FullTypeReference so the Profile type can be passed as a concrete class.
 */
package ellevio.ui.dialogs

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

class UserInfoProfileTypeReference : FullTypeReference<Profile>()
