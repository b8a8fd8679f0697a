/*
 * Shows the text in the view, or hides the view with GONE when the text is null or empty.
 */
package app.views

import android.view.View
import android.widget.TextView

object TextBinder {

    fun bind(textView: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }
}
