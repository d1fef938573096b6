/*
 * Stand-in (tests only): the PBX's CTI side of a live SIP call. The PBX tells the account of the
 * call as event 608 (calls, CTI updated), whose session ("1:<sid>" in base64) and remote leg
 * (`call_id_right`, sid + 1) the app keeps to flip that call (`/call/transfer`, method "flip").
 * While the call goes on its entry has no end; once ended, 608 tells it again with its end and, for
 * a call the PBX recorded, its recording (played through `/calls/getRecordLink`).
 */
package stubserver

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The PBX's answered call of [login] with [remote], told as 608; a SIP peer names it by switch id "1:<sid + 1>" and context "<sid>". */
fun BackendServer.ctiCall(login: String, remote: String, outgoing: Boolean): BackendState.Call = state.locked {
    val a = state.accounts.first { it.login == login }
    val call = BackendState.Call(state.newSid(), a.id, remote, remote, outgoing, System.currentTimeMillis(), 0, true, ended = false)
    state.calls += call
    state.emit(a, 608, buildJsonObject { put("message", state.callJson(call, a)) })
    call
}

/** [call] ended after [durationSec]; a [recorded] call's record is kept as a file of that length. */
fun BackendServer.ctiCallEnded(call: BackendState.Call, durationSec: Long, recorded: Boolean = false) = state.locked {
    call.durationSec = durationSec
    call.ended = true
    if (recorded) call.recordFile = "record-${call.sid}".also { state.files[it] = silence(durationSec); state.fileNames[it] = "$it.wav" }
    state.emit(state.account(call.owner)!!, 608, buildJsonObject { put("message", state.callJson(call, state.account(call.owner)!!)) })
}

/** A PCM WAV of [sec] seconds of silence (8 kHz, 8-bit, mono). */
private fun silence(sec: Long): ByteArray {
    val n = (8000 * sec).toInt()
    return java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(n)
        repeat(n) { put(0x80.toByte()) }
    }.array()
}
