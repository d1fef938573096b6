// Stand-in for the mp3recorder library's LAME bridge (com.czt.mp3recorder, a native MP3 encoder
// that Maven Central does not serve). No encoder is rebuilt: it keeps the settings given to init
// and encodes nothing, so a recording runs through and leaves an empty file.
package com.czt.mp3recorder.util;

public class LameUtil {

    private static int inSampleRate;
    private static int outChannels;
    private static int outSampleRate;
    private static int outBitrate;
    private static int quality;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
        LameUtil.inSampleRate = inSamplerate;
        LameUtil.outChannels = outChannel;
        LameUtil.outSampleRate = outSamplerate;
        LameUtil.outBitrate = outBitrate;
        LameUtil.quality = quality;
    }

    /** Returns the number of MP3 bytes written into mp3buf: none, as no encoder stands behind it */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        return 0;
    }
}
