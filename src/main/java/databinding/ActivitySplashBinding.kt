/*
 * Looks up the splash screen's views once, when the binding is built, so the activity can switch
 * between the loading and error panels and reach the retry button without more lookups. Instances
 * come only from inflate.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lesscouts.janu.R

/** View binding of layout activity_splash. */
class ActivitySplashBinding private constructor(val root: FrameLayout) {
    val loadingContainer: LinearLayout = root.findViewById(R.id.loadingContainer)
    val indeterminateProgress: ProgressBar = root.findViewById(R.id.indeterminateProgress)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val errorContainer: LinearLayout = root.findViewById(R.id.errorContainer)
    val errorTitle: TextView = root.findViewById(R.id.errorTitle)
    val errorMessage: TextView = root.findViewById(R.id.errorMessage)
    val buttonRetryFetch: Button = root.findViewById(R.id.buttonRetryFetch)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivitySplashBinding {
            val view: View = inflater.inflate(R.layout.activity_splash, parent, attachToParent)
            // With attachToParent, inflate returns the parent, not the new layout, so the layout's
            // root is taken as the parent's last child; parent must then be non-null, or the !!
            // throws.
            return ActivitySplashBinding((if (attachToParent) parent!!.getChildAt(parent.childCount - 1) else view) as FrameLayout)
        }
    }
}
