/*
 * Full type reference that lets Injekt resolve the VcardStorage instance.
 */
package com.pelmebex.talker

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceVcardStorageRef : FullTypeReference<VcardStorage>()
