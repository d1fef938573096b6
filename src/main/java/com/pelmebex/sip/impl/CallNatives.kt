/*
 * Declares the native call operations of libmangosip as top-level Kotlin functions, each taking
 * the native call handle pthis as a Long as its first argument. Kotlin places the top-level
 * functions of this file in the class CallNativesKt. The library must therefore export them under
 * that class and package, and moving or renaming the file changes the names it looks for. Nothing
 * here loads the library, so these functions rely on MangoSIP being initialized first. Called
 * earlier, they throw UnsatisfiedLinkError.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ICallEventHandler

// JNI entry points of libmangosip for a call; the library is loaded by MangoSIP before any call exists.

internal external fun ICall_SetEventHandler(pthis: Long, handler: ICallEventHandler?)
/**
 * Returns a Long, the same type as the handles these functions take, rather than an Int.
 */
internal external fun ICall_GetAccount(pthis: Long): Long
internal external fun ICall_GetState(pthis: Long): Int
internal external fun ICall_GetDirection(pthis: Long): Int
internal external fun ICall_GetStatusCode(pthis: Long): Int
internal external fun ICall_GetStatusText(pthis: Long): String
internal external fun ICall_GetCallID(pthis: Long): String
internal external fun ICall_GetSwitchCallID(pthis: Long): String
internal external fun ICall_GetSwitchCallContext(pthis: Long): String
internal external fun ICall_GetLocalURI(pthis: Long): String
internal external fun ICall_GetLocalContact(pthis: Long): String
internal external fun ICall_GetRemoteURI(pthis: Long): String
internal external fun ICall_GetRemoteContact(pthis: Long): String
internal external fun ICall_GetRemoteName(pthis: Long): String
internal external fun ICall_GetRemoteDisplayName(pthis: Long): String
internal external fun ICall_GetConnectDuration(pthis: Long): Long
internal external fun ICall_GetTotalDuration(pthis: Long): Long
internal external fun ICall_GetRxPeakLevel(pthis: Long): Int
internal external fun ICall_GetTxPeakLevel(pthis: Long): Int
internal external fun ICall_GetParticipantUuid(pthis: Long): String
internal external fun ICall_GetConferenceId(pthis: Long): String
internal external fun ICall_IsVideoConf(pthis: Long): Boolean
internal external fun ICall_IsValid(pthis: Long): Boolean
internal external fun ICall_IsActive(pthis: Long): Boolean
internal external fun ICall_IsAudioActive(pthis: Long): Boolean
internal external fun ICall_IsAudioRxActive(pthis: Long): Boolean
internal external fun ICall_IsAudioTxActive(pthis: Long): Boolean
internal external fun ICall_IsMuted(pthis: Long): Boolean
internal external fun ICall_IsDropped(pthis: Long): Boolean
/**
 * This is the only query typed as nullable, so callers must handle a null array as well as an
 * empty one.
 */
internal external fun ICall_GetQuality(pthis: Long): IntArray?
internal external fun ICall_GetCodecName(pthis: Long): String
internal external fun ICall_Accept(pthis: Long): Int
internal external fun ICall_Answer(pthis: Long, video: Boolean): Int
internal external fun ICall_Drop(pthis: Long, code: Int): Int
internal external fun ICall_Terminate(pthis: Long, code: Int): Int
internal external fun ICall_Hold(pthis: Long): Int
internal external fun ICall_UnHold(pthis: Long): Int
internal external fun ICall_Reinvite(pthis: Long): Int
internal external fun ICall_ProcessRedirect(pthis: Long, code: Int): Int
internal external fun ICall_BlindTransfer(pthis: Long, target: String): Int
/**
 * Unlike the other actions, it returns a Long rather than an Int and takes its own event handler.
 * Its result has the same type as the other handle that CompleteTransfer, AddToConference and
 * RemoveFromConference accept.
 */
internal external fun ICall_SetupTransfer(pthis: Long, target: String, handler: ICallEventHandler?): Long
internal external fun ICall_CompleteTransfer(pthis: Long, other: Long): Int
internal external fun ICall_Dial(pthis: Long, digit: String, mode: Int): Int
internal external fun ICall_Mute(pthis: Long, on: Boolean): Int
internal external fun ICall_ConnectAudioInput(pthis: Long): Int
internal external fun ICall_ConnectAudioOutput(pthis: Long): Int
internal external fun ICall_DisconnectAudioInput(pthis: Long): Int
internal external fun ICall_DisconnectAudioOutput(pthis: Long): Int
internal external fun ICall_StartRecording(pthis: Long): Int
internal external fun ICall_AddToConference(pthis: Long, other: Long): Int
internal external fun ICall_RemoveFromConference(pthis: Long, other: Long): Int
