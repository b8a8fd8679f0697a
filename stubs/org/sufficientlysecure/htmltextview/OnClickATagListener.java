// Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview.OnClickATagListener), which is not
// served: told of a tap on a link.
package org.sufficientlysecure.htmltextview;

import android.view.View;

public interface OnClickATagListener {
    /** Returns true when the tap is handled; otherwise the link is opened as a plain URL. */
    boolean onClick(View widget, String spannedText, String href);
}
