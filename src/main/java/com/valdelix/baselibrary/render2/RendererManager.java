package com.valdelix.baselibrary.render2;

import com.valdelix.baselibrary.photo.capture.BufferUtils;

import java.nio.FloatBuffer;

/**
 * The quad and texture coordinates that the live preview's renderer draws its filter with; null
 * until set, and the filter's own are used.
 */
public class RendererManager {
    private static final RendererManager instance = new RendererManager();

    private volatile FloatBuffer textureBuffer;
    private volatile FloatBuffer vertexBuffer;

    public static RendererManager getInstance() {
        return instance;
    }

    /** The texture coordinates, two floats a corner. */
    public void setVertices(float[] textureCoords) {
        textureBuffer = BufferUtils.createFloatBuffer(textureCoords);
    }

    /** The quad positions, two floats a corner. */
    public void setVerticesAlt(float[] quadPositions) {
        vertexBuffer = BufferUtils.createFloatBuffer(quadPositions);
    }

    public FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }
}
