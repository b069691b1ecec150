package com.valdelix.baselibrary.photo.capture;

/**
 * The full-screen quad as a triangle strip, corners top-right, top-left, bottom-right,
 * bottom-left, and its texture coordinates with v = 0 at the top edge.
 */
public class DefaultMatrices {
    public static final float[] defaultCubeVertices = {1, 1, -1, 1, 1, -1, -1, -1};
    public static final float[] defaultTextureVertices = {1, 0, 0, 0, 1, 1, 0, 1};
    public static final float[] VERTEX_COORDS = defaultCubeVertices;
    public static final float[] TEXTURE_COORDS = defaultTextureVertices;
}
