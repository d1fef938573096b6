/*
 * Subclasses Injekt's FullTypeReference so the VcardStorage type can be passed as a concrete
 * class.
 */
package ellevio.ui.dialogs

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

class OnCreateVcardStorageTypeReference : FullTypeReference<VcardStorage>()
