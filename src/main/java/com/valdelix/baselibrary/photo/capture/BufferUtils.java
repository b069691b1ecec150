/*
 * Static OpenGL ES 2 helpers that build what a GL draw needs: float buffers for vertex data,
 * compiled and linked shader programs, linear clamped textures, and a framebuffer that draws into
 * an RGBA texture. Each call acts on the context current on the calling thread and keeps no state
 * of its own. createProgram builds on loadShader and createFramebuffer builds on createTexture. GL
 * errors are logged and not thrown, so callers learn of a shader or link failure only from the 0
 * that createProgram returns.
 */
package com.valdelix.baselibrary.photo.capture;

import android.opengl.GLES20;

import com.valdelix.baselibrary.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers; each needs a current GL context on the calling thread.
 */
public class BufferUtils {

    /** Logs every pending GL error after op. */
    public static void checkGlError(String op) {
        int error;
        // glGetError returns and clears one error flag per call, so looping until GL_NO_ERROR logs
        // every queued flag and keeps them out of later checks.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogUtils.e(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** A direct, native-order buffer holding the values, positioned at 0. */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes per float, so the 8-value quad takes 32 bytes; the storage is direct and in
        // native byte order so GL reads the floats as Java wrote them.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end; rewinding to 0 lets a reader start at the first
        // value.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On a compile failure the info log is logged and the shader deleted, so the caller gets 0
        // and no leftover shader object.
        if (compiled[0] == 0) {
            LogUtils.e("shader compile failed", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** The linked program's id, or 0 when a shader does not compile or the link fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either shader fails, 0 is returned before any program object is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link deletes the program, so 0 is the only failure result callers need to test.
        if (linked[0] != GLES20.GL_TRUE) {
            LogUtils.e("program link failed", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /** A texture for target, linear and clamped to the edge, left bound. */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The new texture is bound here and stays bound on return, so the parameter calls below
        // and a following glTexImage2D, as in createFramebuffer, apply to it.
        GLES20.glBindTexture(target, textures[0]);
        // LINEAR minification needs no mipmaps, and together with CLAMP_TO_EDGE this lets GLES 2
        // sample non-power-of-two textures such as 1920 × 1080 frames.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("createTexture");
        return textures[0];
    }

    /** Fills index 0 of both arrays with a framebuffer drawing into a new width × height RGBA texture. */
    public static void createFramebuffer(int[] frameBuffers, int[] frameBufferTextures, int width, int height) {
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        // createTexture returns with this texture bound, which is what the glTexImage2D below
        // relies on.
        frameBufferTextures[0] = createTexture(GLES20.GL_TEXTURE_2D);
        // Null data allocates storage without filling it: width × height × 4 bytes, for example
        // 1920 × 1080 gives 8,294,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextures[0], 0);
        // Unbinding both returns later draws to the default framebuffer, so nothing writes into
        // this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("createFramebuffer");
    }
}
