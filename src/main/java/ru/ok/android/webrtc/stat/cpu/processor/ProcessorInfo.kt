/*
 * Groups five Long processor time counters into one value.
 */
package ru.ok.android.webrtc.stat.cpu.processor

public class ProcessorInfo(
    public val uTime: Long,
    public val sTime: Long,
    public val cuTime: Long,
    public val csTime: Long,
    public val startTime: Long,
)
