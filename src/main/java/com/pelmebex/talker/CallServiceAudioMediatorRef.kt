/*
 * Full type reference that lets Injekt resolve the AudioMediator instance.
 */
package com.pelmebex.talker

import ellevio.audio2.AudioMediator

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceAudioMediatorRef : FullTypeReference<AudioMediator>()
