// Stand-in for Fresco (com.facebook.drawee.generic.RoundingParams), whose image pipeline needs
// native decoders: the rounded corners, corner overlay colour and border of a SimpleDraweeView.
package com.facebook.drawee.generic;

import java.util.Arrays;

public class RoundingParams {
    private final float[] cornersRadii = new float[8];
    private int overlayColor;
    private int borderColor;
    private float borderWidth;
    private boolean paintFilterBitmap;

    public static RoundingParams fromCornersRadius(float radius) {
        RoundingParams params = new RoundingParams();
        Arrays.fill(params.cornersRadii, radius);
        return params;
    }

    /** Paints the area outside the rounded corners with this colour instead of clipping the image. */
    public RoundingParams setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    public RoundingParams setBorder(int color, float width) {
        this.borderColor = color;
        this.borderWidth = width;
        return this;
    }

    public RoundingParams setPaintFilterBitmap(boolean paintFilterBitmap) {
        this.paintFilterBitmap = paintFilterBitmap;
        return this;
    }

    public float[] getCornersRadii() {
        return cornersRadii;
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public boolean getPaintFilterBitmap() {
        return paintFilterBitmap;
    }
}
