/*
 * Subclasses Injekt's FullTypeReference so the AuthStorage type can serve as a type key.
 */
package ellevio.log

import ellevio.messenger.AuthStorage

import uy.kohesive.injekt.api.FullTypeReference

class UploadReportAuthStorageType internal constructor() : FullTypeReference<AuthStorage>()
