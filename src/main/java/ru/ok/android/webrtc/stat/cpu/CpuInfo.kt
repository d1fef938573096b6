/*
 * Carries a single CPU usage value expressed as a fraction.
 */
package ru.ok.android.webrtc.stat.cpu

public class CpuInfo(public val usageFraction: Float)
