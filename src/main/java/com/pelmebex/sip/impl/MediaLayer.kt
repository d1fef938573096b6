/*
 * Wraps a native media-layer handle and exposes echo-cancellation control plus snapshots of the
 * audio devices and codecs. Each call borrows the handle through Reference's withRef helpers,
 * which hold an extra native reference while the call runs. Both list getters fetch a temporary
 * device manager and register it in a ReferenceScope, so the finally block releases it even if
 * enumeration throws. Each non-zero native entry is then wrapped in a Device or Codec.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.DisposableArrayList
import com.pelmebex.sip.ICodec
import com.pelmebex.sip.IDevice
import com.pelmebex.sip.IMediaLayer
import com.pelmebex.sip.OperationError

internal class MediaLayer(ptr: Long): Reference(ptr), IMediaLayer {
	@Throws(OperationError::class)
	override fun enableAEC(tail: Int) {
		val status = withRefOrThrow { pthis -> MangoSIP.IMediaLayer_EnableAEC(pthis, tail) }
		// A non-zero native status means failure and is raised as an OperationError carrying that
		// code.
		if (status != 0) throw OperationError(status)
	}

	@Throws(OperationError::class)
	override fun disableAEC() {
		val status = withRefOrThrow { pthis -> MangoSIP.IMediaLayer_DisableAEC(pthis) }
		if (status != 0) throw OperationError(status)
	}

	/**
	 * If the handle is zero, the withRef default applies, so an empty list is returned instead of
	 * an exception.
	 */
	override val deviceList: DisposableArrayList<IDevice> get() = withRef(DisposableArrayList()) { pthis ->
		val refs = ReferenceScope()
		try {
			val deviceManager = refs.deferRelease(DeviceManager(MangoSIP.IMediaLayer_GetAudioDeviceManager(pthis)))
			val deviceCount = MangoSIP.IDeviceManager_GetDeviceCount(deviceManager.getPthis())
			val deviceList = DisposableArrayList<IDevice>(deviceCount)
			for (i in 0 until deviceCount) {
				val uiDevice = MangoSIP.IDeviceManager_GetDevice(deviceManager.getPthis(), i)
				// Zero entries are skipped, so the list can hold fewer items than deviceCount.
				if (uiDevice != 0L) {
					deviceList.add(Device(uiDevice))
				}
			}
			return@withRef deviceList
		} finally {
			refs.release()
		}
	}

	override val codecList: DisposableArrayList<ICodec> get() = withRef(DisposableArrayList()) { pthis ->
		val refs = ReferenceScope()
		try {
			val deviceManager = refs.deferRelease(DeviceManager(MangoSIP.IMediaLayer_GetAudioDeviceManager(pthis)))
			val codecCount = MangoSIP.IDeviceManager_GetCodecCount(deviceManager.getPthis())
			val codecList = DisposableArrayList<ICodec>(codecCount)
			for (i in 0 until codecCount) {
				val uiCodec = MangoSIP.IDeviceManager_GetCodec(deviceManager.getPthis(), i)
				if (uiCodec != 0L) {
					codecList.add(Codec(uiCodec))
				}
			}
			return@withRef codecList
		} finally {
			refs.release()
		}
	}
}
