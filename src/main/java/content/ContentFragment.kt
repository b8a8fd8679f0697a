/*
 * A fragment that always reports itself as portrait only.
 */
package content

import androidx.fragment.app.Fragment

class ContentFragment : Fragment() {
    fun isPortraitOnly(): Boolean = true
}
