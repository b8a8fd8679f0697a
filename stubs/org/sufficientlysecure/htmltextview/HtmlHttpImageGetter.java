// Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview.HtmlHttpImageGetter), which is not
// served: loads the <img> sources of an HtmlTextView over HTTP in the background, scales each to
// the view's width at most, and lays the text out again when it arrives. Images that fail stay
// empty.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {
    private final TextView container;

    public HtmlHttpImageGetter(TextView textView) {
        this.container = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        LoadedDrawable holder = new LoadedDrawable();
        Thread loader = new Thread(() -> {
            Bitmap bitmap;
            // Only absolute sources load: a relative one makes new URL throw, so that image stays
            // empty, whereas the library's getter can also be given a base URL to resolve such
            // sources against.
            try (InputStream in = new URL(source).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return;
            }
            if (bitmap == null) return;
            new Handler(Looper.getMainLooper()).post(() -> show(holder, bitmap));
        }, "HtmlHttpImageGetter");
        loader.setDaemon(true);
        loader.start();
        return holder;
    }

    private void show(LoadedDrawable holder, Bitmap bitmap) {
        Drawable image = new BitmapDrawable(container.getResources(), bitmap);
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        int room = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if (room > 0 && width > room) {
            height = height * room / width;
            width = room;
        }
        image.setBounds(0, 0, width, height);
        holder.image = image;
        holder.setBounds(0, 0, width, height);
        container.setText(container.getText());
    }

    private static final class LoadedDrawable extends Drawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) image.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
