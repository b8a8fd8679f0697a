// Stand-in for Fresco (com.facebook.drawee.generic.GenericDraweeHierarchy), whose image pipeline
// needs native decoders: the rounding and scale type of one SimpleDraweeView.
package com.facebook.drawee.generic;

import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchy {
    private final ImageView view;
    private RoundingParams roundingParams;
    private ScalingUtils.ScaleType actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP;

    /** Made by SimpleDraweeView for itself. */
    public GenericDraweeHierarchy(ImageView view) {
        this.view = view;
    }

    public void setRoundingParams(RoundingParams roundingParams) {
        this.roundingParams = roundingParams;
        view.invalidate();
    }

    public RoundingParams getRoundingParams() {
        return roundingParams;
    }

    public void setActualImageScaleType(ScalingUtils.ScaleType scaleType) {
        this.actualImageScaleType = scaleType;
        view.requestLayout();
        view.invalidate();
    }

    public ScalingUtils.ScaleType getActualImageScaleType() {
        return actualImageScaleType;
    }
}
