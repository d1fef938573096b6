/*
 * Marker subtype of IVideoDevice that adds no methods.
 */
package com.pelmebex.sip;

public interface IVideoRenderDevice
        extends IVideoDevice {

}
