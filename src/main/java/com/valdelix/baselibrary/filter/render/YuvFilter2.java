/*
 * Converts a planar YUV frame to RGB on the GPU and renders it into the filter's own framebuffer.
 * setFrameData stores the three plane buffers and the luma size. Each draw then uploads the planes
 * as single-channel textures on units 0 to 2, lets the fragment shader combine them per pixel, and
 * returns the framebuffer's color texture for the next stage. Planes must be set before drawing,
 * and the GL context that built the program must be current on the calling thread.
 */
package com.valdelix.baselibrary.filter.render;

import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.photo.capture.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class YuvFilter2 extends GlFilter{

    /**
     * Size of the Y plane in pixels. U and V are uploaded at half of each, by integer division, so
     * a width of 641 gives 320.
     */
    private int frameWidth,frameHeight;
    /**
     * Plane buffers in Y, U, V order, and index i goes to texture unit i. Only the reference is
     * stored, so the bytes must stay intact until the draw has run.
     */
    private ByteBuffer[] planes = new ByteBuffer[3];
    private int[] textureHandles = new int[3];

    public YuvFilter2(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Reads the sampler locations from the program the base constructor built. A name the
        // shader lacks gives -1, and GL ignores uniform calls on -1.
        textureHandles[0] = GLES20.glGetUniformLocation(program, "uTexture_y");
        textureHandles[1] = GLES20.glGetUniformLocation(program, "uTexture_u");
        textureHandles[2] = GLES20.glGetUniformLocation(program, "uTexture_v");
    }

    public YuvFilter2(){
        // Default vertex shader: it transforms each position by the MVP matrix and passes the
        // texture coordinate's xy to the fragment stage.
        this("uniform mat4 uMVPMatrix;                                           \n" +
                "attribute vec4 aPosition;                                  \n" +
                "attribute vec4 aCoordinate;                                \n" +
                "varying vec2 vCoordinate;                                  \n" +
                "void main() {                                              \n" +
                "    gl_Position = uMVPMatrix * aPosition;                  \n" +
                "    vCoordinate =aCoordinate.xy;                           \n" +
                "}                                                          \n",
                YUV_FRAGMENT_SHADER);
    }

    /**
     * Shifts U and V from the 0..1 texture range so they centre on zero, then mixes them with Y
     * into RGB. For example, samples of 0.5 on all three planes give u = v = 0 and the gray (0.5,
     * 0.5, 0.5), with alpha fixed at 1.
     */
    private static final String YUV_FRAGMENT_SHADER = "" +
            "precision mediump float;                                           \n" +
            "varying vec2 vCoordinate;                                  \n" +
            "uniform sampler2D uTexture_y;                                \n" +
            "uniform sampler2D uTexture_u;                                \n" +
            "uniform sampler2D uTexture_v;                                \n" +
            "void main() {                                              \n" +
            "     float y,u,v;       \n" +
            "     y = texture2D(uTexture_y,vCoordinate).r;       \n"+
            "     u = texture2D(uTexture_u,vCoordinate).r- 0.5;       \n"+
            "     v = texture2D(uTexture_v,vCoordinate).r- 0.5;       \n"+
            "     vec3 rgb;       \n"+
            "     rgb.r = y + 1.402 * v;       \n"+
            "     rgb.g = y -  0.34414 * u - 0.71414 * v;      \n"+
            "     rgb.b = y + 1.772 * u;       \n"+
            "     gl_FragColor = vec4(rgb,1.0);       \n"+
            "}                                                          \n";

    public void setFrameData(ByteBuffer[] buf, int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.planes = buf;
    }

    public int drawFrame(int[] textureId) {
        return drawFrameWithBuffers(textureId, vertexBuffer, textureBuffer);
    }

    public int drawFrameWithBuffers(int[] textureId, FloatBuffer vertexBuffers, FloatBuffer textureBuffers) {
        // -1 means the offscreen framebuffer has not been set up, so nothing is drawn.
        if (frameBuffers == null) {
            return -1;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|
                GLES20.GL_DEPTH_BUFFER_BIT);
        // The viewport must match the framebuffer while drawing into it. The screen-size viewport
        // is restored at the end.
        GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight);
        GLES20.glUseProgram(program);
        // Queued tasks run after the program is bound, so any uniforms they set apply to this
        // program.
        runPendingOnDrawTasks();

        calculateMvpMatrix();

        // Position is reset because glVertexAttribPointer reads from the buffer's current
        // position. Each vertex takes two floats.
        vertexBuffers.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffers);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffers.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffers);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(scaleLocation, scale);

        int len = textureId.length;
        for (int i = 0; i < len; i++) {
            // Y plane is full size, U and V planes are half width and half height
            if (i==0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(getTextureTarget(), textureId[i]);
                // The sampler gets the unit number, so uTexture_y reads unit 0, uTexture_u unit 1
                // and uTexture_v unit 2.
                GLES20.glUniform1i(textureHandles[i], i);
                // GL_LUMINANCE holds one byte per texel, which the shader reads as .r. The plane
                // is uploaded again on every draw, so a 640x480 frame sends 307200 bytes here.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth, frameHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
                BufferUtils.checkGlError("glTexImage2D");
            } else if (i==1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(getTextureTarget(), textureId[i]);
                GLES20.glUniform1i(textureHandles[i], i);
                // For 640x480 this uploads 320x240, which is 76800 bytes.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth/2, frameHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
                BufferUtils.checkGlError("glTexImage2D");
            }  else {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(getTextureTarget(), textureId[i]);
                GLES20.glUniform1i(textureHandles[i], i);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth/2, frameHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
                BufferUtils.checkGlError("glTexImage2D");
            }
        }

        onDrawStart();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        onDrawEnd();

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);

        // Each unit is unbound in turn, and GL_TEXTURE2 is left as the active unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(getTextureTarget(), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(getTextureTarget(), 0);

        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, imageWidth, imageHeight);
        // The caller gets the color texture of frameBuffers[0], which now holds the RGB frame.
        return frameBufferTextures[0];
    }
}
