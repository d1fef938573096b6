/*
 * Wraps a native media-layer pointer. The device-manager getters wrap a nonzero native pointer in
 * DeviceManager and return null for 0. The AEC calls turn any non-OK status into an
 * OperationError.
 */
package com.pelmebex.sip;

class MediaLayer extends Reference implements IMediaLayer
{
	protected MediaLayer(long ptr) {
		super(ptr);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDeviceManager getAudioDeviceManager()
	{
		long ptr = MangoSIP.IMediaLayer_GetAudioDeviceManager(getPthis(), this);
		
		return ptr != 0? new DeviceManager(ptr) : null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDeviceManager getVideoDeviceManager()
	{
		long ptr = MangoSIP.IMediaLayer_GetVideoDeviceManager(getPthis(), this);
		
		return ptr != 0? new DeviceManager(ptr) : null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void enableAEC(int options) throws OperationError
	{
		int result = MangoSIP.IMediaLayer_EnableAEC(getPthis(), this, options);
		
		// Any nonzero status, for example ERROR_NOT_SUPPORTED (200000 + 20 = 200020), becomes an
		// OperationError that carries that code.
		if (result != MangoSIP.OK)
			throw new OperationError(result);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void disableAEC() throws OperationError
	{
		int result = MangoSIP.IMediaLayer_DisableAEC(getPthis(), this);
		
		if (result != MangoSIP.OK)
			throw new OperationError(result);
	}
}
