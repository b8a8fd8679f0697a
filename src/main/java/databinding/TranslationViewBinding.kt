/*
 * Binds the translation panel: the HTML content, the toggle, the progress bar, the note holding
 * the untranslated text and the retry button, each found once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lesscouts.janu.R
import org.sufficientlysecure.htmltextview.HtmlTextView

/** View binding of layout translation_view. */
class TranslationViewBinding private constructor(val root: LinearLayout) {
    val contentText: HtmlTextView = root.findViewById(R.id.contentText)
    val toggleButton: Button = root.findViewById(R.id.toggleButton)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val translationNote: LinearLayout = root.findViewById(R.id.translationNote)
    val originalContent: TextView = root.findViewById(R.id.originalContent)
    val buttonRetry: Button = root.findViewById(R.id.buttonRetry)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): TranslationViewBinding {
            val root = inflater.inflate(R.layout.translation_view, parent, false)
            // A null parent with attachToParent set is skipped here rather than throwing, and the
            // view stays unattached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        // Wraps a view that is already inflated or included; it must be a LinearLayout.
        fun bind(view: View): TranslationViewBinding = TranslationViewBinding(view as LinearLayout)
    }
}
