/*
 * A width and height pair with value equality, used as a frame size.
 */
package com.vc.hwlib.video;

public class VideoSize
{
	public int X = 0;
	public int Y = 0;

    public VideoSize()
    {
    }

	public VideoSize(int inX, int inY)
	{
		X = inX;
		Y = inY;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VideoSize)) return false;
		VideoSize other = (VideoSize)obj;
		return (other != null && X == other.X && Y == other.Y);
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, so 640x480 hashes to 31*640+480 = 20320.
		return 31 * X + Y;
	}

	@Override
	public String toString() { return X + "x" + Y; }
}
