// Stand-in for Fresco (com.facebook.drawee.drawable.ScalingUtils), whose image pipeline needs
// native decoders: how an image is fitted into its view.
package com.facebook.drawee.drawable;

import android.graphics.Matrix;
import android.graphics.Rect;

public class ScalingUtils {

    /**
     * Fresco's ScaleType also offers FIT_START, FIT_END, FOCUS_CROP and other types, and
     * FOCUS_CROP reads focusX and focusY; this stub has only these five, and none of them uses the
     * focus point.
     */
    public interface ScaleType {
        ScaleType FIT_XY = new Fixed(Fixed.FIT_XY);
        ScaleType FIT_CENTER = new Fixed(Fixed.FIT_CENTER);
        ScaleType CENTER = new Fixed(Fixed.CENTER);
        ScaleType CENTER_INSIDE = new Fixed(Fixed.CENTER_INSIDE);
        ScaleType CENTER_CROP = new Fixed(Fixed.CENTER_CROP);

        /** Sets outTransform to draw a child of the given size into parentBounds; returns it. */
        Matrix getTransform(Matrix outTransform, Rect parentBounds, int childWidth, int childHeight,
                float focusX, float focusY);
    }

    static final class Fixed implements ScaleType {
        static final int FIT_XY = 0;
        static final int FIT_CENTER = 1;
        static final int CENTER = 2;
        static final int CENTER_INSIDE = 3;
        static final int CENTER_CROP = 4;
        private final int kind;

        Fixed(int kind) {
            this.kind = kind;
        }

        @Override
        public Matrix getTransform(Matrix outTransform, Rect parentBounds, int childWidth, int childHeight,
                float focusX, float focusY) {
            float sx = (float) parentBounds.width() / childWidth;
            float sy = (float) parentBounds.height() / childHeight;
            outTransform.reset();
            if (kind == FIT_XY) {
                outTransform.setScale(sx, sy);
                outTransform.postTranslate(parentBounds.left, parentBounds.top);
                return outTransform;
            }
            float scale;
            if (kind == FIT_CENTER) scale = Math.min(sx, sy);
            else if (kind == CENTER) scale = 1f;
            else if (kind == CENTER_INSIDE) scale = Math.min(1f, Math.min(sx, sy));
            else scale = Math.max(sx, sy);
            float dx = parentBounds.left + (parentBounds.width() - childWidth * scale) * 0.5f;
            float dy = parentBounds.top + (parentBounds.height() - childHeight * scale) * 0.5f;
            outTransform.setScale(scale, scale);
            outTransform.postTranslate(Math.round(dx), Math.round(dy));
            return outTransform;
        }
    }
}
