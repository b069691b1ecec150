/*
 * Bulge effect: the shader remaps each texture coordinate around a movable center so that the area
 * near the center appears magnified. The center is sent as a queued uniform and starts at the
 * middle of the texture.
 */
package com.valdelix.baselibrary.filter.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.base.GlFilter;

public class BulgeFilter extends GlFilter {

    /**
     * For each axis, the distance d from the center in [-1,1] space becomes 0.5d +
     * 0.5·smoothstep(0.25, 0.5, d)·d. So d = 0.2 gives 0.1, which samples closer to the center,
     * while d = 0.6 stays 0.6.
     */
    private static final String FRAGMENT_SHADER2 =
           "precision highp float;\n" +
            "varying highp vec2 vCoordinate;\n" +
            "\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec2 center;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "vec2 normCoord = 2.0 * vCoordinate - 1.0;\n" +
            "vec2 normCenter = 2.0 * center - 1.0;\n" +
            "\n" +
            "normCoord -= normCenter;\n" +
            "vec2 s = sign(normCoord);\n" +
            "normCoord = abs(normCoord);\n" +
            "normCoord = 0.5 * normCoord + 0.5 * smoothstep(0.25, 0.5, normCoord) * normCoord;\n" +
            "normCoord = s * normCoord;\n" +
            "normCoord += normCenter;\n" +
            "vec2 textureCoordinateToUse = normCoord / 2.0 + 0.5;\n" +
            "\n" +
            " gl_FragColor = texture2D(uTexture, textureCoordinateToUse);\n" +
            "}\n";
    private int centerLocation;
    private PointF center;

    public BulgeFilter() {
        this(VERTEX_SHADER,FRAGMENT_SHADER2);
    }

    public BulgeFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Looked up after super returns, because the program exists only from then on.
        centerLocation = GLES20.glGetUniformLocation(program, "center");
        setCenter(new PointF(0.5f, 0.5f));
    }

    /**
     * The center is given in texture coordinates, and its x and y are read only when the queued
     * task runs.
     */
    public void setCenter(final PointF center) {
        this.center = center;
        setUniformPoint(centerLocation, center);
    }
}
