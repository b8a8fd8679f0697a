// Stand-in for Fresco (com.facebook.drawee.view.SimpleDraweeView), whose image pipeline needs
// native decoders: an ImageView that loads "res:" URIs as resources, http(s) and file URIs through
// Picasso and other URIs (content, android.resource) as ImageView does, fits the image with the
// hierarchy's scale type and draws its rounding (corner overlay or clip, and border).
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.squareup.picasso.Picasso;

public class SimpleDraweeView extends ImageView {
    private final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    private final Rect bounds = new Rect();
    private boolean picassoUsed;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public void setImageURI(Uri uri) {
        if (picassoUsed) Picasso.get().cancelRequest(this);
        if (uri == null) {
            setImageDrawable(null);
        } else if (UriUtil.LOCAL_RESOURCE_SCHEME.equals(uri.getScheme())) {
            setImageResource(Integer.parseInt(uri.getPath().replace("/", "")));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            picassoUsed = true;
            Picasso.get().load(uri).into(this);
        } else {
            // Other schemes, such as content and android.resource, go to ImageView, which opens
            // and decodes the image on the calling thread, while Fresco loads it in the
            // background.
            super.setImageURI(uri);
        }
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString != null ? Uri.parse(uriString) : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fitImage();
        RoundingParams rounding = hierarchy.getRoundingParams();
        if (rounding == null) {
            super.onDraw(canvas);
            return;
        }
        float inset = rounding.getBorderWidth() / 2;
        path.reset();
        path.addRoundRect(new RectF(inset, inset, getWidth() - inset, getHeight() - inset),
                rounding.getCornersRadii(), Path.Direction.CW);
        if (rounding.getOverlayColor() != 0) {
            super.onDraw(canvas);
            path.setFillType(Path.FillType.INVERSE_WINDING);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rounding.getOverlayColor());
            canvas.drawPath(path, paint);
            path.setFillType(Path.FillType.WINDING);
        } else {
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
        if (rounding.getBorderWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rounding.getBorderWidth());
            paint.setColor(rounding.getBorderColor());
            canvas.drawPath(path, paint);
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        hierarchy.getActualImageScaleType().getTransform(matrix, bounds,
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), 0.5f, 0.5f);
        matrix.postTranslate(-getPaddingLeft(), -getPaddingTop());
        // Fitting is done by switching the ImageView to a MATRIX scale type on every draw, so a
        // scale type set on the view itself is overwritten by the hierarchy's.
        if (getScaleType() != ScaleType.MATRIX) setScaleType(ScaleType.MATRIX);
        if (!matrix.equals(getImageMatrix())) setImageMatrix(matrix);
    }
}
