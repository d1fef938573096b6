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

	/**
	 * Equal when both X and Y match. A null argument gives false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		VideoSize other = (VideoSize)obj;
		return (other != null && X == other.X && Y == other.Y);
	}

	@Override
	public String toString() { return X + "x" + Y; }
}
