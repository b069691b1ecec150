/*
 * Runs a 3x3 convolution over the input texture: each fragment sums the RGB of its nine neighbours
 * times the kernel weights and keeps the centre's alpha; the weights come from
 * setConvolutionMatrix and the one-pixel step from onOutputSizeChanged.
 */
package com.valdelix.baselibrary.gles.filter.base;

import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.base.GlFilter;

/**
 * Weighs each pixel's 3x3 neighbourhood with a kernel, row by row from the top-left.
 */
public class ConvolutionFilter extends GlFilter {
    private static final String CONVOLUTION_FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 vCoordinate;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform mat3 convolutionMatrix;\n"
            + "uniform vec2 texelStep;\n"
            + "void main() {\n"
            + "    vec3 sum = vec3(0.0);\n"
            + "    for (int row = 0; row < 3; row++) {\n"
            + "        for (int col = 0; col < 3; col++) {\n"
            + "            vec2 offset = vec2(float(col - 1), float(row - 1)) * texelStep;\n"
            + "            sum += texture2D(uTexture, vCoordinate + offset).rgb * convolutionMatrix[row][col];\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = vec4(sum, texture2D(uTexture, vCoordinate).a);\n"
            + "}\n";

    private final int matrixLocation;
    private final int texelStepLocation;

    /**
     * Calls GL, so it must run on a thread with a current GL context.
     */
    public ConvolutionFilter() {
        super(VERTEX_SHADER, CONVOLUTION_FRAGMENT_SHADER);
        matrixLocation = GLES20.glGetUniformLocation(program, "convolutionMatrix");
        texelStepLocation = GLES20.glGetUniformLocation(program, "texelStep");
    }

    /** Nine weights, row by row. */
    public void setConvolutionMatrix(float[] matrix) {
        // Index 4 is the centre; 1 there and 0 elsewhere passes the image through.
        setUniformMatrix3f(matrixLocation, matrix);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture coordinates, e.g. 1.0 / 1280 = 0.00078125 across a 1280-wide
        // output, so the offsets reach exactly the adjacent pixels.
        setUniformVec2(texelStepLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
