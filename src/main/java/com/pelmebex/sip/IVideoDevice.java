/*
 * Marker subtype of IDevice that adds no methods; the shared parent of the two video subtypes.
 */
package com.pelmebex.sip;

public interface IVideoDevice
        extends IDevice {
}
