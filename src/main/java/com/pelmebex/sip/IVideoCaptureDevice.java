/*
 * Marker subtype of IVideoDevice that adds no methods.
 */
package com.pelmebex.sip;

public interface IVideoCaptureDevice
        extends IVideoDevice {

}
