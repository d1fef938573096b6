/*
 * Turns raw YUV frames into an RGB picture on the GPU using two OpenGL ES 2.0 textures, one
 * holding the full-size luma plane and one holding the chroma data. UpdateBuffer copies a frame's
 * bytes into two byte buffers under a lock. UpdateTextureInternal uploads those buffers, creating
 * or resizing the textures as the frame size requires. RenderInternal then draws a quad whose
 * fragment shader converts each pixel. The format passed to the constructor picks both the shader
 * and the chroma texture layout, and nothing else in the class changes it.
 */
package com.vc.hwlib.video;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoTextureYUV extends VideoTexture
{
    /**
     * Semi-planar shader where each chroma texel carries one interleaved pair, read as luminance
     * (.r) into U and alpha (.a) into V; subtracting 0.5 centres both around zero before the
     * colour matrix.
     */
    private static final String FRAGMENT_NV12 =
    		"precision highp float;\n" +
    		"uniform sampler2D u_Texture;\n" +
    		"uniform sampler2D u_Texture_uv;\n" +
    		"varying highp vec2 v_TexCoords;\n" +
    		"void main()\n" +
    		"{\n" +
    		"highp vec3 yuv;\n" +
    		"highp vec3 rgb;\n" +
            "highp vec2 uvcoord = v_TexCoords;\n" +
    		"yuv.x = texture2D(u_Texture, v_TexCoords).r;\n" +
    		"yuv.yz = texture2D(u_Texture_uv, v_TexCoords).ra - vec2(0.5, 0.5);\n" +
            "yuv.x = 1.1643 * (yuv.x - 0.0625);\n" +
    		"rgb.x = yuv.x + 1.5958 * yuv.z;\n" +
    		"rgb.y = yuv.x - 0.39173 * yuv.y - 0.81290 * yuv.z;\n" +
    		"rgb.z = yuv.x + 2.017 * yuv.y;\n" +
    		"gl_FragColor = vec4(rgb, 1.0);\n" +
    		"}";

    /**
     * Same as the NV12 shader except the pair is swizzled .ar, so the first byte of each
     * interleaved pair becomes V and the second becomes U.
     */
    private static final String FRAGMENT_NV21 =
    		"precision highp float;\n" +
    		"uniform sampler2D u_Texture;\n" +
    		"uniform sampler2D u_Texture_uv;\n" +
    		"varying highp vec2 v_TexCoords;\n" +
    		"void main()\n" +
    		"{\n" +
    		"highp vec3 yuv;\n" +
    		"highp vec3 rgb;\n" +
            "highp vec2 uvcoord = v_TexCoords;\n" +
    		"yuv.x = texture2D(u_Texture, v_TexCoords).r;\n" +
    		"yuv.yz = texture2D(u_Texture_uv, v_TexCoords).ar - vec2(0.5, 0.5);\n" +
            "yuv.x = 1.1643 * (yuv.x - 0.0625);\n" +
    		"rgb.x = yuv.x + 1.5958 * yuv.z;\n" +
    		"rgb.y = yuv.x - 0.39173 * yuv.y - 0.81290 * yuv.z;\n" +
    		"rgb.z = yuv.x + 2.017 * yuv.y;\n" +
    		"gl_FragColor = vec4(rgb, 1.0);\n" +
    		"}";

    /**
     * Planar shader in which the chroma texture stacks the U plane in its top half and the V plane
     * in its bottom half, so halving y samples U and adding 0.5 samples the matching V row.
     */
    private static final String FRAGMENT_YUV =
    		"precision highp float;\n" +
    		"uniform sampler2D u_Texture;\n" +
    		"uniform sampler2D u_Texture_uv;\n" +
    		"varying highp vec2 v_TexCoords;\n" +
    		"void main()\n" +
    		"{\n" +
    		"highp vec3 yuv;\n" +
    		"highp vec3 rgb;\n" +
    		"yuv.x = texture2D(u_Texture, v_TexCoords).r;\n" +
    		"highp vec2 ucoord = v_TexCoords;\n" + 
    		"ucoord.y = ucoord.y * 0.5;\n" +
            "yuv.y = texture2D(u_Texture_uv, ucoord).r - 0.5;\n" +
    		"highp vec2 vcoord = ucoord;\n" +
    		"vcoord.y = vcoord.y + 0.5;\n" +
            "yuv.z = texture2D(u_Texture_uv, vcoord).r - 0.5;\n" +
            "yuv.x = 1.1643 * (yuv.x - 0.0625);\n" +
    		"rgb.x = yuv.x + 1.5958 * yuv.z;\n" +
    		"rgb.y = yuv.x - 0.39173 * yuv.y - 0.81290 * yuv.z;\n" +
    		"rgb.z = yuv.x + 2.017 * yuv.y;\n" +
    		"gl_FragColor = vec4(rgb, 1.0);\n" +
    		"}";

    private static final String LOG_TAG = "VideoTextureYUV";
    
    /**
     * Half the frame width, which is the chroma texture's width in both layouts.
     */
    private int m_Width2 = 0;
    /**
     * Size the textures were last allocated with; a mismatch with m_Width/m_Height makes
     * UpdateTextureInternal reallocate instead of sub-updating.
     */
    private int m_TexWidth = 0;
    private int m_TexHeight = 0;
    private int m_Format = ImageFormat.YUV_420_888;
    /**
     * Chroma texture id, where zero means not created, which RenderInternal treats as nothing to
     * draw.
     */
    private int m_TextureUV = 0;
    /**
     * GL_LUMINANCE stores one chroma byte per texel for planar data, while GL_LUMINANCE_ALPHA
     * stores two to match interleaved pairs.
     */
    private int m_TexUVFormat = GLES20.GL_LUMINANCE;
    private ByteBuffer m_ByteBufferUV;

    private boolean IsNV12() { return m_Format == VideoFormat.FCC_NV12; }
    private boolean IsNV21() { return m_Format == ImageFormat.NV21; }

	public VideoTextureYUV(int inFormat)
	{
        super(0, GLES20.GL_TEXTURE_2D);
        m_Format = inFormat;

        // For NV12 and NV21 both chroma values of a pair land in one texel, so the chroma texture
        // is half as tall instead of holding two stacked planes.
        if (IsNV12() || IsNV21())
            m_TexUVFormat = GLES20.GL_LUMINANCE_ALPHA;
	}

    @Override
    protected boolean CreateShader()
    {
        m_Shader = new VideoShaderYUV();

        // Any format other than NV12 or NV21 falls through to the planar shader, which expects a U
        // plane followed by a V plane.
        String FS = IsNV12() ? FRAGMENT_NV12 : IsNV21() ? FRAGMENT_NV21 : FRAGMENT_YUV;

        boolean bCreated = m_Shader.CreateFullShader(
                "attribute vec2 a_Position;\n" +
                "attribute vec2 a_TexCoords;\n" +
                "varying vec2 v_TexCoords;\n" +
                "void main()\n" +
                "{\n" +
                "v_TexCoords = a_TexCoords;\n" +
                "gl_Position = vec4(a_Position, 0.0, 1.0);\n" +
                "gl_PointSize = 1.0;\n" +
                "}",
                FS);

        // m_Shader is cleared so a failed shader object is not kept, and false is passed back to
        // the caller.
        if (bCreated == false)
        {
            m_Shader = null;
        }

        return bCreated;
    }

    @Override
    protected void RenderInternal()
	{
        // Both textures are created on the first upload in UpdateTextureInternal, so nothing is
        // drawn before a frame has arrived or after DestroyTexture.
        if (m_Texture == 0 || m_TextureUV == 0)
            return;

		// Draw special case for YUV texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUseProgram(m_Shader.GetProgram());

		// Bind the u_Texture
		int U_Texture = m_Shader.GetUTexture();
		// A value of -1 means the program has no such uniform, so binding is skipped.
		if (U_Texture != -1)
		{
            GLES20.glBindTexture(m_TexType, m_Texture);
			GLES20.glUniform1i(U_Texture, 0);
		}

		// Bind the u_Texture_uv
        U_Texture = ((VideoShaderYUV)m_Shader).GetUTextureUV();
        // Chroma goes on unit 1 to match the value 1 given to its sampler, and unit 0 is made
        // active again afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		if (U_Texture != -1)
        {
            GLES20.glBindTexture(m_TexType, m_TextureUV);
            GLES20.glUniform1i(U_Texture, 1);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
		int A_Position = m_Shader.GetAPosition();
		int A_TexCoords = m_Shader.GetATexCoords();
		
		m_Vertices.position(0);
		// Vertices are interleaved as four floats (16 bytes) per vertex, with the two position
		// floats starting at element 0 and the two texture coordinates at element 2.
		GLES20.glVertexAttribPointer(A_Position, 2, GLES20.GL_FLOAT, false, 16, m_Vertices);
		GLES20.glEnableVertexAttribArray(A_Position);
		
		//Pass in the texture coordinate information
		m_Vertices.position(2);
		GLES20.glVertexAttribPointer(A_TexCoords, 2, GLES20.GL_FLOAT, false, 16, m_Vertices);
		GLES20.glEnableVertexAttribArray(A_TexCoords);
		
		// Four vertices drawn as a triangle strip cover one quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

    @Override
    protected void CheckByteBuffer(int size)
    {
        super.CheckByteBuffer(size);

        // Chroma needs half the luma size: for 640x480, 307200 luma bytes give 153600 chroma
        // bytes, exactly m_Width2 * m_Height. The buffer only grows and is never shrunk.
        int sizeUV = size >> 1;

        if (m_ByteBufferUV == null || m_ByteBufferUV.capacity() < sizeUV)
            m_ByteBufferUV = ByteBuffer.allocate(sizeUV).order(ByteOrder.nativeOrder());
    }

	@Override
	public void UpdateBuffer(byte[] bytes, int width, int height)
	{
		synchronized (m_Dirty)
		{
            m_Width = width;
            m_Height = height;
            m_Width2 = m_Width >> 1;

            // The input array holds the luma plane (width*height bytes) followed by
            // m_Width2*height chroma bytes, and it must be long enough for both or put throws.
            int size = m_Width * m_Height;

			CheckByteBuffer(size);

			// Rewinding before each copy makes the new frame overwrite the previous one from the
			// start.
			m_ByteBuffer.position(0);
			m_ByteBufferUV.position(0);
			
			m_ByteBuffer.put(bytes, 0, size);
			m_ByteBufferUV.put(bytes, size, m_Width2 * m_Height);

			m_Dirty = true;
		}
	}
	
	@Override
	protected void DestroyTexture()
	{
		super.DestroyTexture();

        // Zeroing the id stops RenderInternal from drawing with the deleted texture.
        if (m_TextureUV != 0)
        {
            int[] Textures = { m_TextureUV };
            GLES20.glDeleteTextures(1, Textures, 0);
            m_TextureUV = 0;
        }
	}

	@Override
    public byte[] ReadData()
    {
        // Reads back through a render pass rather than returning the buffered YUV bytes.
        return RenderAndReadData();
    }

    @Override
    protected void UpdateTextureInternal()
    {
        // No frame has been buffered yet, since CheckByteBuffer creates this buffer on the first
        // UpdateBuffer.
        if (m_ByteBufferUV == null)
            return;

        m_ByteBufferUV.position(0);

        // Interleaved layouts fit both chroma values in one texel, so their texture is half as
        // tall: 640x480 NV12 gives a 320x240 two-channel texture of 153600 bytes, the same count
        // as the planar 320x480 texture.
        int height_uv = m_Height;
        if (m_TexUVFormat == GLES20.GL_LUMINANCE_ALPHA)
            height_uv >>= 1;

        // Both textures are created sized by the first frame and reallocated when the size
        // changes. Other frames go through glTexSubImage2D.
        if (m_Texture == 0 && m_Width > 0 && m_Height > 0)
        {
            // One call generates both ids, the first for the luma texture and the second for the
            // chroma texture.
            int[] Textures = new int[2];

            // Texture "u_Texture"
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glGenTextures(2, Textures, 0);
            m_Texture = Textures[0];
            // The nearest min filter is set on each texture because the default filter uses
            // mipmaps, which are never uploaded here, and a texture missing them is incomplete for
            // sampling.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture);
            // Set up filter mode for this texture object
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, m_Width, m_Height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, m_ByteBuffer);

            // Texture "u_Texture_uv"
            m_TextureUV = Textures[1];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureUV);

            // Set up filter mode for this texture object
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, m_TexUVFormat, m_Width2, height_uv, 0, m_TexUVFormat, GLES20.GL_UNSIGNED_BYTE, m_ByteBufferUV);
            m_TexWidth = m_Width;
            m_TexHeight = m_Height;

            // Flushing submits the uploads to the GPU without waiting for them to finish.
            GLES20.glFlush();
        }
        else if (m_Width != m_TexWidth || m_Height != m_TexHeight)
        {
            // A new frame size needs glTexImage2D to reallocate storage, because glTexSubImage2D
            // can only write within the existing size.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, m_Width, m_Height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, m_ByteBuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureUV);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, m_TexUVFormat, m_Width2, height_uv, 0, m_TexUVFormat, GLES20.GL_UNSIGNED_BYTE, m_ByteBufferUV);
            m_TexWidth = m_Width;
            m_TexHeight = m_Height;
            GLES20.glFlush();
        }
        else
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Texture);
            // The size is unchanged, so the existing storage is overwritten in place.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_Width, m_Height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, m_ByteBuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureUV);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, m_Width2, height_uv, m_TexUVFormat, GLES20.GL_UNSIGNED_BYTE, m_ByteBufferUV);
            GLES20.glFlush();
        }
    }
}
