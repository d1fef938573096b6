/*
 * Marker subtype of IReference that adds no methods of its own.
 */
package com.pelmebex.sip;

public interface IWindow
        extends IReference {
}
