/*
 * A fragment that adds nothing to Fragment's own behaviour.
 */
package gallery

import androidx.fragment.app.Fragment

class GalleryFragment : Fragment()
