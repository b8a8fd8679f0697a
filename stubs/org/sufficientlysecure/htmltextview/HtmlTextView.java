// Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview.HtmlTextView), which is not
// served: a TextView that shows HTML through androidx HtmlCompat, with tappable links.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class HtmlTextView extends TextView {
    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        onClickATagListener = listener;
    }

    public void setHtml(String html) {
        setHtml(html, null);
    }

    /** Trailing blank lines are dropped; images come from imageGetter, if any. */
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // No tag handler is passed, so tags HtmlCompat does not handle itself are dropped, unlike
        // the library's HtmlTextView, which gives lists, code blocks and tables to its own tag
        // handler.
        Spanned spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        text.delete(end, text.length());
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int stop = text.getSpanEnd(link);
            int flags = text.getSpanFlags(link);
            String label = text.subSequence(start, stop).toString();
            String href = link.getURL();
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onClickATagListener == null || !onClickATagListener.onClick(widget, label, href)) {
                        new URLSpan(href).onClick(widget);
                    }
                }
            }, start, stop, flags);
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
