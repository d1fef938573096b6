/*
 * Describes one pixel format a video source offers, as a list of frame sizes paired index by index
 * with a minimum and maximum frame rate. Both constructors fill two parallel arrays that the
 * getters read with the same index. FormatToString maps Android ImageFormat and PixelFormat codes,
 * plus the FCC_ constants, to names for logging.
 */
package com.vc.hwlib.video;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

class VideoFormat
{
	private int m_Format = 0;
	private VideoSize[] m_Sizes;
	private FrameRate[] m_FrameRate;

    VideoFormat(int inFormat, int[] widths, int[] heights, int[] minRates, int[] maxRates)
	{
		m_Format = inFormat;

		// widths sets the entry count, so heights, minRates and maxRates must each be at least as
		// long or the loop throws.
		final int Sizes = widths.length;
		m_Sizes = new VideoSize[Sizes];
		m_FrameRate = new FrameRate[Sizes];

        for (int i = 0; i < Sizes; i++)
        {
            m_Sizes[i] = new VideoSize(widths[i], heights[i]);
            m_FrameRate[i] = new FrameRate();
            m_FrameRate[i].min = minRates[i];
            m_FrameRate[i].max = maxRates[i];
        }
    }

    VideoFormat(int inFormat, VideoSize[] sizes, FrameRate[] frameRates)
    {
        m_Format = inFormat;
        // The caller's arrays are kept by reference, not copied, so later changes to them show
        // through here.
        m_Sizes = sizes;
        m_FrameRate = frameRates;
    }

	public int GetFormat() { return m_Format; }
	
	public VideoSize[] GetSizes() { return m_Sizes; }
	
	public VideoSize GetSize(int index)
	{ 
		// An index past the end returns a fresh all-zero value instead of throwing, while a
		// negative index still throws.
		if (index >= m_FrameRate.length)
			return new VideoSize();
		return m_Sizes[index];
	}
	
	public FrameRate GetFrameRate(int index)
	{ 
		if (index >= m_FrameRate.length)
			return new FrameRate();
		return m_FrameRate[index];
	}

	public FrameRate[] GetFrameRates() { return m_FrameRate; }

    public String GetLogInfo()
    {
        // Each entry adds one line: a 640x480 size with rates 15 and 30 appends a newline, two
        // tabs, then 640x480 @ [15, 30].
        String Str = FormatToString(m_Format) + ":";
        for (int i = 0; i < m_Sizes.length; i++)
        {
            Str += "\n\t\t" + m_Sizes[i].toString() + " @ [" + m_FrameRate[i].min + ", " + m_FrameRate[i].max + "]";
        }		        

        return Str;
    }

    @Override
    public String toString() { return FormatToString(m_Format); }

    public static String FormatToString(int format)
    {
        String Str = "UNKNOWN";

        switch (format)
        {
            // Every label must be a distinct constant, and both ImageFormat.YUY2 and FCC_YUY2
            // produce YUY2; any unmatched code stays UNKNOWN.
            case ImageFormat.DEPTH16: Str = "DEPTH16"; break;
            case ImageFormat.DEPTH_POINT_CLOUD: Str = "DEPTH_POINT_CLOUD"; break;
            case ImageFormat.JPEG: Str = "JPEG"; break;
            case ImageFormat.NV16: Str = "NV16"; break;
            case ImageFormat.NV21: Str = "NV21"; break;
            case ImageFormat.PRIVATE: Str = "PRIVATE"; break;
            case ImageFormat.RAW10: Str = "RAW10"; break;
            case ImageFormat.RAW_PRIVATE: Str = "RAW_PRIVATE"; break;
            case ImageFormat.RAW_SENSOR: Str = "RAW_SENSOR"; break;
            case ImageFormat.RGB_565: Str = "RGB_565"; break;
            case PixelFormat.RGBA_8888: Str = "RGBA_8888"; break;
            case PixelFormat.RGBX_8888: Str = "RGBX_8888"; break;
            case PixelFormat.RGB_888: Str = "RGB_888"; break;
            case ImageFormat.YUV_420_888: Str = "YUV_420_888"; break;			
            case ImageFormat.YUV_422_888: Str = "YUV_422_888"; break;
	    case ImageFormat.YUY2: Str = "YUY2"; break;	
            case ImageFormat.YV12: Str = "YV12"; break;
            case FCC_YUY2: Str = "YUY2"; break;
            case FCC_H264: Str = "H264"; break;
            case FCC_MJPG: Str = "MJPG"; break;
            case FCC_NV12: Str = "NV12"; break;
        }

        return Str;
    }

    /**
     * Holds the rate range for one size; both ends default to 0, which is what GetFrameRate
     * returns for an out-of-range index.
     */
    public static class FrameRate
    {
        public long min = 0;
        public long max = 0;
    }

    public static final int FCC_H264 = 875967048;
    public static final int FCC_MJPG = 1196444237;
    public static final int FCC_NV12 = 842094158;
    public static final int FCC_YUY2 = 844715353;
}
