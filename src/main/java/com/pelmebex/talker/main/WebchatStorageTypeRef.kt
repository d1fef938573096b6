/*
 * Captures the WebchatStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.WebchatStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class WebchatStorageTypeRef : FullTypeReference<WebchatStorage>()
