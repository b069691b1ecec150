/*
 * Emboss effect built on a 3x3 convolution kernel whose off-center weights grow with intensity;
 * the default intensity is 3.
 */
package com.valdelix.baselibrary.filter.effect;

import com.valdelix.baselibrary.gles.filter.base.ConvolutionFilter;

public class EmbossFilter extends ConvolutionFilter {
    private float intensity;

    public EmbossFilter() {
        this(3.0f);
    }

    public EmbossFilter(float intensity) {
        this.intensity = intensity;

        setIntensity(intensity);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;

        // The off-center weights sum to zero and the center weight stays at 1, so flat areas keep
        // their color. Intensity 3 gives corner weights of -6 and 6.
        setConvolutionMatrix(new float[] {
                -2.0f * intensity, -1.0f * intensity, 0.0f,
                -1.0f * intensity, 1.0f, 1.0f * intensity,
                0.0f, 1.0f * intensity, 2.0f * intensity
        });
    }

    public float getIntensity() {
        return intensity;
    }

}
