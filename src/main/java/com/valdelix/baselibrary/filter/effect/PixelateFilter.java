/*
 * Pixelate effect: the shader snaps each texture coordinate down to the corner of its block and
 * samples there, so every block shows a single color. The block size in texture units comes from
 * the pixel uniform times the inverse output width and height, all sent as queued uniform tasks.
 */
package com.valdelix.baselibrary.filter.effect;

import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.base.GlFilter;

public class PixelateFilter extends GlFilter {
    /**
     * dx = pixel / width in texture units. For example, width 1080 and pixel 16 give about 0.0148,
     * so uv.x = 0.05 snaps to 3·0.0148 ≈ 0.044. Alpha is forced to 1.
     */
    public static final String FRAGMENT_SHADER3 = "precision highp float;\n" +
            "\n" +
            "varying vec2 vCoordinate;\n" +
            "uniform sampler2D uTexture;\n" +
            "\n" +
            "uniform float imageWidthFactor;\n" +
            "uniform float imageHeightFactor;\n" +
            "uniform float pixel;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "  vec2 uv  = vCoordinate.xy;\n" +
            "  float dx = pixel * imageWidthFactor;\n" +
            "  float dy = pixel * imageHeightFactor;\n" +
            "  vec2 coord = vec2(dx * floor(uv.x / dx), dy * floor(uv.y / dy));\n" +
            "  vec3 tc = texture2D(uTexture, coord).xyz;\n" +
            "  gl_FragColor = vec4(tc, 1.0);\n" +
            "}\n";
    private int pixelLocation;
    private int widthFactorLocation;
    private int heightFactorLocation;

    private float pixelSize;

    public PixelateFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER3);
    }

    public PixelateFilter(String vertex, String fragment) {
        super(vertex, fragment);

        widthFactorLocation = GLES20.glGetUniformLocation(program, "imageWidthFactor");
        heightFactorLocation = GLES20.glGetUniformLocation(program, "imageHeightFactor");
        pixelLocation = GLES20.glGetUniformLocation(program, "pixel");
        setPixel(16.0f);
    }

    /**
     * The width and height factors are set only here; initFramebuffer does not call this method,
     * so output size changes have to come through it for the blocks to scale.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        setUniformFloat(widthFactorLocation, 1.0f/width);
        setUniformFloat(heightFactorLocation, 1.0f/height);
    }

    /**
     * Sets the block size in output pixels; the constructor starts it at 16.
     */
    public void setPixel(float pixel) {
        this.pixelSize = pixel;
        setUniformFloat(pixelLocation, pixel);
    }
}
