/*
 * Renders one input texture through a GLSL program onto a quad drawn as a triangle strip. It can
 * draw into the current target, draw twice side by side across the screen, or draw into an
 * offscreen framebuffer owned by the filter and return that framebuffer's texture. The constructor
 * compiles the program and looks up attribute and uniform locations. Each draw then binds the
 * program, runs queued uniform tasks, rebuilds the MVP matrix from projection, rotation, scale and
 * translation state, feeds vertex and texture coordinates, and issues the draw. Subclasses pass
 * other shaders, queue uniform values through the setUniform helpers, and can use the
 * onDrawStart/onDrawEnd hooks or override the texture target.
 */
package com.valdelix.baselibrary.filter.base;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.valdelix.baselibrary.render.draw.AppContextHolder;
import com.valdelix.baselibrary.photo.capture.BufferUtils;
import com.valdelix.baselibrary.photo.capture.DefaultMatrices;
import com.valdelix.baselibrary.photo.capture.MatrixUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;
import com.valdelix.baselibrary.utils.ZoomLevel;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class GlFilter {
    /**
     * Only the position goes through uMVPMatrix; the texture coordinate passes on unchanged. The
     * shader declares no uScale, so for this default program the uScale location is -1, and GL
     * ignores uniform writes to location -1.
     */
    protected static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;                                           \n"
            + "attribute vec4 aPosition;                                  \n"
            + "attribute vec4 aCoordinate;                                \n"
            + "varying vec2 vCoordinate;                                  \n"
            + "void main() {                                              \n"
            + "    gl_Position = uMVPMatrix * aPosition;                  \n"
            + "    vCoordinate =aCoordinate.xy;                           \n"
            + "}                                                          \n";

    protected static final String FRAGMENT_SHADER = "precision mediump float;                                           \n"
            + "varying vec2 vCoordinate;                                  \n"
            + "uniform sampler2D uTexture;                                \n"
            + "void main() {                                              \n"
            + "    gl_FragColor = texture2D(uTexture, vCoordinate);       \n"
            + "}                                                          \n";

    /**
     * Shared by all instances, so instance fields copy it or fill their own arrays with
     * setIdentityM instead of pointing at it.
     */
    protected static final float[] IDENTITY_MATRIX = MatrixUtils.getIdentityMatrix();

    /**
     * Queue of GL tasks that any thread can add to and that is drained on the GL thread during a
     * draw; both sides lock on this list.
     */
    private final LinkedList<Runnable> runOnDraw;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    /**
     * Counts the vertices in the default position array at two floats each; every draw path uses
     * this count, even when other buffers are passed in.
     */
    protected int vertexCount;
    protected int program;
    protected int positionLocation;
    protected int textureCoordLocation;
    protected int inputTextureLocation;
    protected int mvpMatrixLocation;
    /**
     * Stays -1 when the linked shader has no uScale uniform.
     */
    protected int scaleLocation;

    // Frame buffers
    protected int framebufferWidth = -1;
    /**
     * Both are -1 until initFramebuffer first runs, and are compared with the requested size to
     * decide whether the framebuffer must be rebuilt.
     */
    protected int framebufferHeight = -1;
    /**
     * Set by onOutputSizeChanged or initFramebuffer and reset to -1 by destroyFramebuffer;
     * drawSideBySide uses their ratio to get its viewport height.
     */
    protected int outputWidth;
    protected int outputHeight;
    /**
     * One-element arrays holding the framebuffer name and its color texture; null means there is
     * no offscreen target, and drawToTexture then returns -1.
     */
    protected int[] frameBuffers;
    protected int[] frameBufferTextures;
    /**
     * Comes only from setImageSize, starts at 0, and is used only as the viewport that
     * drawToTexture restores at its end.
     */
    protected int imageWidth;
    protected int imageHeight;


    // Transform matrices
    protected float[] projectionMatrix = new float[16];
    protected float[] rotationMatrix = new float[16];
    protected float[] scaleMatrix = new float[16];
    /**
     * Copied because resetMatrices and calculateMvpMatrix write into this array, and
     * IDENTITY_MATRIX must stay unchanged.
     */
    protected float[] mvpMatrix = Arrays.copyOf(IDENTITY_MATRIX, 16);
    /**
     * Scratch space for calculateMvpMatrix; its contents have no meaning between calls.
     */
    protected float[] tempMatrix = new float[16];
    protected float[] translationMatrix = new float[16];

    protected float scale = 1.0f;
    /**
     * Picks which order calculateMvpMatrix uses to combine scale and translation.
     */
    protected ZoomLevel scaleType = ZoomLevel.CENTER_VARIABLE;
    protected float translationX = 0f;
    protected float translationY = 0f;

    /**
     * Makes GL calls, so it needs a current GL context on the calling thread. Locations are looked
     * up by the fixed names aPosition, aCoordinate, uMVPMatrix, uTexture and uScale, so a custom
     * shader must use these names for the base draw code to feed it.
     */
    public GlFilter(String vertexShader, String fragmentShader) {
        final float[] vertexPositions = DefaultMatrices.VERTEX_COORDS;
        // Each vertex is an x,y pair, so the count is half the float count; for example, 8 floats
        // give 4 strip vertices.
        vertexCount = vertexPositions.length / 2;

        vertexBuffer = BufferUtils.createFloatBuffer(vertexPositions);
        textureBuffer = BufferUtils.createFloatBuffer(DefaultMatrices.TEXTURE_COORDS);

        program = BufferUtils.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aCoordinate");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        scaleLocation = GLES20.glGetUniformLocation(program, "uScale");

        // The queue exists before any subclass constructor body runs, and those bodies queue
        // uniform tasks as soon as super returns.
        runOnDraw = new LinkedList<>();

        resetMatrices();
    }

    public GlFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setVertexBuffer(FloatBuffer array) {
        vertexBuffer = array;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public void setTextureBuffer(FloatBuffer array) {
        textureBuffer = array;
    }

    public FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }

    /**
     * Only stores the size; subclasses override it to derive uniforms from the size and call super
     * first.
     */
    public void onOutputSizeChanged(final int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public boolean draw(int textureId) {
        return draw(textureId, vertexBuffer, textureBuffer);
    }

    /**
     * Draws into whatever framebuffer and viewport are current. When textureId is -1 it returns
     * false before making any GL call. The buffer parameters replace the fields for this call
     * only.
     */
    public boolean draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (textureId == -1) {
            return false;
        }

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);
        // Must come after glUseProgram, because glUniform* writes into the program currently in
        // use.
        runPendingOnDrawTasks();

        // Rebuilt on every draw, so scale and translation changes show up in the next frame.
        calculateMvpMatrix();

        // glVertexAttribPointer reads a Java buffer from its current position, so each buffer is
        // rewound before it is handed over.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        // Only this draw path uploads uScale; drawSideBySide and drawToTexture leave it untouched.
        GLES20.glUniform1f(scaleLocation, scale);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        // Points the sampler at texture unit 0, the unit the input texture was just bound to.
        GLES20.glUniform1i(inputTextureLocation, 0);

        // Runs with the program, attributes, uniforms and texture already bound, just before the
        // draw call.
        onDrawStart();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        onDrawEnd();

        // Disables and unbinds everything set up above, so GL code that runs next does not inherit
        // this filter's state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);

        return true;
    }

    public boolean drawSideBySide(int textureId) {
        return drawSideBySide(textureId, vertexBuffer, textureBuffer);
    }

    /**
     * Draws the same frame twice, once into each half of the screen width, each at the output
     * aspect ratio and centered vertically. Returns false on textureId -1, like draw.
     */
    public boolean drawSideBySide(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (textureId == -1) {
            return false;
        }

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);
        runPendingOnDrawTasks();

        calculateMvpMatrix();

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);

        onDrawStart();

        // Viewport
        int width = ScreenUtils.getScreenWidth(AppContextHolder.context) / 2;
        // Example: a 1080x2340 screen and a 1920x1080 output give width 540 and height (int)
        // 303.75 = 303.
        int height = (int) ((float) width * ((float) outputHeight / outputWidth));

        int[] viewportXOffsets = {0, width};
        // Both halves use the same y offset; with the numbers above it is (2340 - 303) / 2 = 1018.
        int[] viewportYOffsets = {(ScreenUtils.getScreenHeight(AppContextHolder.context) - height) / 2, (ScreenUtils.getScreenHeight(AppContextHolder.context) - height) / 2};

        // Render twice, once for each half of the screen
        for (int i = 0; i < 2; i++) {
            GLES30.glViewport(viewportXOffsets[i], viewportYOffsets[i], width, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        }

        onDrawEnd();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);

        return true;
    }

    public int drawToTexture(int textureId) {
        return drawToTexture(textureId, vertexBuffer, textureBuffer);
    }

    /**
     * Renders into the filter's own framebuffer and returns that framebuffer's color texture name.
     * The filter keeps owning this texture and deletes it in destroyFramebuffer. Returns -1 when
     * initFramebuffer has not run or the framebuffer was destroyed. Unlike draw, it does not check
     * textureId for -1.
     */
    public int drawToTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (frameBuffers == null) {
            return -1;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The viewport covers the whole framebuffer texture, whatever the screen size.
        GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight);

        GLES20.glUseProgram(program);
        runPendingOnDrawTasks();

        calculateMvpMatrix();

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);

        onDrawStart();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        onDrawEnd();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);
        // Switches back to the default framebuffer and to the viewport size from setImageSize, so
        // drawing to the screen afterwards depends on setImageSize having been called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, imageWidth, imageHeight);
        return frameBufferTextures[0];
    }

    /**
     * Every bind and unbind in the draw paths goes through this, so a subclass that overrides it
     * changes the texture kind for all of them.
     */
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public void onDrawStart() {

    }

    public void onDrawEnd() {

    }

    /**
     * After this the program is -1 and the filter cannot draw.
     */
    public void destroy() {
        GLES20.glDeleteProgram(program);
        this.program = -1;
        destroyFramebuffer();
    }

    /**
     * Rebuilds only when the size changes; calling it again with the same size keeps the existing
     * framebuffer. It sets the output size directly and never calls onOutputSizeChanged, so
     * overrides of that method do not run here.
     */
    public void initFramebuffer(final int width, final int height) {
        if (frameBuffers != null && (framebufferWidth != width || framebufferHeight != height)) {
            destroyFramebuffer();
        }

        if (frameBuffers == null) {
            framebufferWidth = width;
            framebufferHeight = height;

            outputWidth = width;
            outputHeight = height;

            frameBuffers = new int[1];
            frameBufferTextures = new int[1];

            BufferUtils.createFramebuffer(frameBuffers, frameBufferTextures, width, height);
        }
    }

    /**
     * Deletes each part only if it exists, so a repeated call only resets the output size to -1.
     */
    public void destroyFramebuffer() {
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(1, frameBufferTextures, 0);
            frameBufferTextures = null;
        }

        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
            frameBuffers = null;
        }

        outputWidth = -1;
        outputHeight = -1;
    }

    /**
     * Leaves translationMatrix and the scale and translation values alone; the MVP is rebuilt from
     * the current state at the next draw in any case.
     */
    public void resetMatrices() {
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Resets scaleMatrix on every call, so an array passed to setScaleMatrix is overwritten before
     * it is used. The result also replaces any array set through setMvpMatrix.
     */
    public void calculateMvpMatrix() {
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.setIdentityM(translationMatrix, 0);

        // Scale and translate
        if (scaleType == ZoomLevel.CENTER_INVARIANT) {
            // Translate first, then scale
            Matrix.translateM(translationMatrix, 0, translationX, translationY, 0f);
            // In CENTER_INVARIANT mode the matrix is scale·translate, so a vertex is moved first
            // and then scaled about the origin. For example, translationX 0.5 with scale 2 sends x
            // = 0 to 1.
            Matrix.multiplyMM(scaleMatrix, 0, translationMatrix, 0, scaleMatrix, 0);

            Matrix.scaleM(tempMatrix, 0, scale, scale, 1f);
            Matrix.multiplyMM(scaleMatrix, 0, tempMatrix, 0, scaleMatrix, 0);
        } else {
            // Otherwise the matrix is T(a)·S·T(-a) with a = translation/scale, which scales about
            // point a: x maps to scale·x + a·(1 - scale). For example, translationX 0.5 with scale
            // 2 gives a = 0.25; x = 0.25 stays fixed and x = 0 goes to -0.25.
            Matrix.translateM(scaleMatrix, 0, translationX / scale, translationY / scale, 0f);
            Matrix.scaleM(scaleMatrix, 0, scale, scale, 1f);
            Matrix.translateM(scaleMatrix, 0, -translationX / scale, -translationY / scale, 0f);
        }

        // (rotation · projection) · scaleMatrix, so no result overlaps its input.
        Matrix.multiplyMM(tempMatrix, 0, rotationMatrix, 0, projectionMatrix, 0);
        // For a vertex, the scale step applies first, then projection, then rotation.
        Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, scaleMatrix, 0);
    }

    /**
     * Keeps the caller's array itself, so later edits to that array affect the next draw. If the
     * contents are equal, the current array reference stays.
     */
    public void setProjectionMatrix(float[] matrix) {
        if (!Arrays.equals(projectionMatrix, matrix)) {
            projectionMatrix = matrix;
        }
    }

    public void setRotationMatrix(float[] matrix) {
        if (!Arrays.equals(rotationMatrix, matrix)) {
            rotationMatrix = matrix;
        }
    }

    public void setScaleMatrix(float[] matrix) {
        if (!Arrays.equals(scaleMatrix, matrix)) {
            scaleMatrix = matrix;
        }
    }

    public void setMvpMatrix(float[] matrix) {
        if (!Arrays.equals(mvpMatrix, matrix)) {
            mvpMatrix = matrix;
        }
    }

    /**
     * Returns the working array, which calculateMvpMatrix overwrites on every draw.
     */
    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    /**
     * Ignores zero and negative scales and keeps the previous mode and scale, which keeps the
     * division by scale in calculateMvpMatrix off zero through this setter.
     */
    public void setScale(ZoomLevel zoom, float scale) {
        if (scale <= 0f) {
            return;
        }

        this.scaleType = zoom;
        this.scale = scale;
    }

    /**
     * Uses the same units as vertex positions and takes effect at the next draw.
     */
    public void setTranslation(float x, float y) {
        this.translationX = x;
        this.translationY = y;
    }

    /**
     * Like the other setUniform helpers, this only queues a task. The value reaches GL at the next
     * draw, after glUseProgram, so the helper can be called from any thread.
     */
    protected void setUniformInt(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setUniformFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The task keeps the array itself, so the values it holds when the task runs are the ones
     * uploaded.
     */
    protected void setUniformVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setUniformVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setUniformVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setUniformFloatArray(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Uploads arrayValue.length floats into an array uniform, starting at location.
                GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    /**
     * Reads point.x and point.y when the task runs, not when it is queued.
     */
    protected void setUniformPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                float[] vec2 = new float[2];
                vec2[0] = point.x;
                vec2[1] = point.y;
                GLES20.glUniform2fv(location, 1, vec2, 0);
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    protected void runPendingOnDrawTasks() {
        // Runs tasks in insertion order, under the same lock as runOnDraw. A task that another
        // thread adds while draining waits and runs in the next pass.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }
}
