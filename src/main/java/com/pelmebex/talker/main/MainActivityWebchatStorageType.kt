/*
 * Injekt type reference that keeps the full WebchatStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.WebchatStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityWebchatStorageType : FullTypeReference<WebchatStorage>()
