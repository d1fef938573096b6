/*
 * Contract for tracking calls by id and deriving the audio use case they imply. A Listener is
 * invoked whenever the tracked calls or the selected call change.
 */
package ellevio.audio2

interface CallsHandler{

    val activeCall:CallInfo?
    fun setActiveCall(value: String?)
    val currentUseCase:AudioUseCase
    fun addCall(call: CallInfo)
    fun removeCall(callId:String)
    fun eraseAll()
    fun onConnected(callId:String)
    fun onDisconnected(callId:String)
    fun onRinging(callId:String)
    val calls:Map<String,CallInfo>
    fun getCall(callId:String):CallInfo?

    fun interface Listener{
        fun onChanged(handler:CallsHandler)
    }

    data class CallInfo(val callId:String, val callType:Type, val state:AudioUseCase){
        /**
         * Rank used to pick a fallback active call: CALL (2) beats RINGING (1), which beats
         * DEFAULT (0).
         */
        val priority:Int get() = when(state){
            AudioUseCase.DEFAULT -> 0
            AudioUseCase.RINGING -> 1
            AudioUseCase.CALL -> 2
        }

        enum class Type{
            VOICE_INCOMING,
            VOICE_OUTGOING,
            VIDEO_INCOMING,
            VIDEO_OUTGOING;
            val isVideo:Boolean get() = this == VIDEO_INCOMING || this == VIDEO_OUTGOING
        }
    }
}
