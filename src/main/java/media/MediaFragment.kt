/*
 * A fragment with no members beyond Fragment's own.
 */
package media

import androidx.fragment.app.Fragment

class MediaFragment : Fragment()
