/*
 * Holds the JNI declarations of libmangosip as members of one Kotlin object and loads the library
 * when that object is first initialized. Native objects are passed around as Long handles named
 * pthis. QueryInterface turns such a handle into a typed wrapper: AudioInputDevice,
 * AudioOutputDevice or ToneGenerator by guid, and Reference for any other guid. Because the load
 * sits in the object's init block, the first use of any member other than the const vals runs it
 * before that member.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAccount
import com.pelmebex.sip.IAccountEventHandler
import com.pelmebex.sip.ICallEventHandler
import com.pelmebex.sip.ICallManager
import com.pelmebex.sip.ICore
import com.pelmebex.sip.IPlugAndPlayEventHandler
import com.pelmebex.sip.IReference

/**
 * Native bridge of the library: the JNI entry points of libmangosip that the wrappers call.
 */
internal object MangoSIP {
	init {
		// A load failure is only logged, as in the Java bridge; the first native call then throws.
		try {
			// The name is mapped to the platform file name, which is libmangosip.so on Android.
			System.loadLibrary("mangosip")
		} catch (e: Throwable) {
			// Only the exception class and message are logged, not the stack trace.
			android.util.Log.e("mangosip", "Can't load library (exception " + e.javaClass.name + "): " + e.message)
		}
	}

	/**
	 * Reading these const vals does not trigger the init block above, because Kotlin inlines them
	 * at each use.
	 */
	const val GUID_IAudioInputDevice = "{89060032-54C7-48E3-A20E-81186FA49430}"
	const val GUID_IAudioOutputDevice = "{31170B46-24F9-4948-983B-EC6EBED6CD08}"
	const val GUID_IToneGenerator = "{83AFF66D-9874-4272-B2A3-4101F65E5A33}"

	/**
	 * Asks an existing native object for another interface and wraps the result by its guid; null
	 * when the object has none.
	 */
	fun QueryInterface(pthis: Long, guid: String?): IReference? {
		// guid may be null and is handed on as is.
		val ptr = IReference_QueryInterface(pthis, guid)
		// This check runs before wrapping, so no wrapper is ever built around a zero handle.
		if (ptr == 0L) return null
		return when {
			// Matching ignores case, so the same guid written in lowercase still yields an
			// AudioInputDevice. A null guid matches none of these and falls through to Reference.
			GUID_IAudioInputDevice.equals(guid, true) -> AudioInputDevice(ptr)
			GUID_IAudioOutputDevice.equals(guid, true) -> AudioOutputDevice(ptr)
			GUID_IToneGenerator.equals(guid, true) -> ToneGenerator(ptr)
			else -> Reference(ptr)
		}
	}

	/**
	 * Turns an Int error code into text; many of the calls below return an Int.
	 */
	external fun GetErrorText(errorCode: Int): String
	external fun PrintStackTraces(): String
	/**
	 * This overload takes no object handle and returns the raw Long, without the wrapping that the
	 * two-argument QueryInterface does.
	 */
	external fun QueryInterface(guid: String): Long

	external fun IReference_AddRef(pthis: Long): Int
	external fun IReference_ReleaseRef(pthis: Long): Int
	external fun IReference_QueryInterface(pthis: Long, guid: String?): Long

	external fun ILibrary_GetVersion(pthis: Long): String
	/**
	 * Settings may be null here and for CreateAccount, unlike IAccount_Modify, which requires
	 * them.
	 */
	external fun ILibrary_CreateCore(pthis: Long, settings: ICore.Settings?): Long

	external fun ICore_CreateAccount(pthis: Long, settings: IAccount.Settings?): Long
	external fun ICore_Shutdown(pthis: Long): Int
	external fun ICore_GetMediaLayer(pthis: Long): Long
	external fun ICore_EnableTelephoneEvents(pthis: Long, enabled: Boolean)
	external fun ICore_UpdateNameServer(pthis: Long, nameServer: String?)

	external fun IAccount_SetEventHandler(pthis: Long, handler: IAccountEventHandler?)
	external fun IAccount_GetState(pthis: Long): Int
	external fun IAccount_GetStatusCode(pthis: Long): Int
	external fun IAccount_GetStatusText(pthis: Long): String
	external fun IAccount_GetExpiration(pthis: Long): Int
	external fun IAccount_Modify(pthis: Long, settings: IAccount.Settings): Int
	external fun IAccount_Register(pthis: Long): Int
	external fun IAccount_UnRegister(pthis: Long): Int
	external fun IAccount_HandleNetworkChange(pthis: Long): Int
	external fun IAccount_CheckPendingInvite(pthis: Long, contextId: String, callId: String?)
	/**
	 * Returns a Long handle rather than a wrapper; the handler may be null.
	 */
	external fun IAccount_MakeCall(pthis: Long, handler: ICallEventHandler?, remoteTarget: String, video: Boolean): Long
	external fun IAccount_MakeConferenceCall(pthis: Long, handler: ICallEventHandler?, remoteTarget: String, participantUUID: String?, internalConferenceID: String?): Long
	external fun IAccount_SendSMS(pthis: Long, destination: String, text: String, userData: Long): Int

	external fun IMediaLayer_EnableAEC(pthis: Long, tail: Int): Int
	external fun IMediaLayer_DisableAEC(pthis: Long): Int
	external fun IMediaLayer_GetAudioDeviceManager(pthis: Long): Long

	external fun IDeviceManager_Refresh(pthis: Long)
	external fun IDeviceManager_SetPlugAndPlayHandler(pthis: Long, handler: IPlugAndPlayEventHandler?)
	external fun IDeviceManager_GetDeviceCount(pthis: Long): Int
	/**
	 * Reads one device by index, paired with GetDeviceCount; GetCodec pairs with GetCodecCount the
	 * same way.
	 */
	external fun IDeviceManager_GetDevice(pthis: Long, index: Int): Long
	external fun IDeviceManager_GetCodecCount(pthis: Long): Int
	external fun IDeviceManager_GetCodec(pthis: Long, index: Int): Long

	external fun IDevice_GetId(pthis: Long): Int
	external fun IDevice_GetName(pthis: Long): String
	external fun IDevice_GetType(pthis: Long): Int
	external fun IDevice_GetDriverName(pthis: Long): String
	external fun IDevice_IsCapture(pthis: Long): Boolean
	external fun IDevice_IsRender(pthis: Long): Boolean
	external fun IDevice_IsDefault(pthis: Long): Boolean
	external fun IDevice_IsRemoved(pthis: Long): Boolean
	external fun IDevice_SetDefault(pthis: Long): Int

	external fun IAudioDevice_GetVolumeLevel(pthis: Long): Double
	external fun IAudioDevice_SetVolumeLevel(pthis: Long, level: Double)
	external fun IAudioDevice_GetPeakLevel(pthis: Long): Int

	external fun ICodec_GetName(pthis: Long): String
	external fun ICodec_GetDescription(pthis: Long): String
	external fun ICodec_GetType(pthis: Long): Int
	/**
	 * The value is typed as ICallManager.OpusSettings for every param.
	 */
	external fun ICodec_SetParam(pthis: Long, param: Int, value: ICallManager.OpusSettings): Int
	external fun ICodec_GetPriority(pthis: Long): Int
	external fun ICodec_SetPriority(pthis: Long, priority: Int)
	external fun ICodec_IsEnabled(pthis: Long): Boolean
	external fun ICodec_Enable(pthis: Long)
	external fun ICodec_Disable(pthis: Long)

	external fun IToneGenerator_PlayTone(pthis: Long, tone: Int): Int
	external fun IToneGenerator_PlayDTMF(pthis: Long, digits: String): Int
	external fun IToneGenerator_Stop(pthis: Long): Int
}
