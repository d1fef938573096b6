package com.pelmebex.sip;

/**
 * Factory for creating `Mango_IP` library instance.
 */
public final class MangoSIPLibrary
{
	/**
	 * Static method to get `Mango_IP` library interface.
	 */
	public static ILibrary GetInterface()
	{
		// Each call builds a new wrapper; no instance is cached or shared.
		return new Library();
	}

    /**
     * For debug.
     */
	public static String PrintStackTraces()
	{
		return MangoSIP.PrintStackTraces();
	}
}
