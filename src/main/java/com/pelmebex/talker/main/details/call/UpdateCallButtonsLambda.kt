/*
 * Enables the flip button only when isConnected is true and isConferenceRoomCall is false; the
 * avChanged argument is ignored.
 */
package com.pelmebex.talker.main.details.call

import com.pelmebex.talker.databinding.FragmentCallBinding

class UpdateCallButtonsLambda(private val fragmentView: FragmentCallBinding, private val isConnected: Boolean, private val isConferenceRoomCall: Boolean) : (Boolean)->Unit
{
	override fun invoke(avChanged: Boolean)
	{
		fragmentView.flipButton.isEnabled = isConnected && !isConferenceRoomCall
	}
}
