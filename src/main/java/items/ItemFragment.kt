/*
 * A fragment with nothing added to Fragment's behaviour.
 */
package items

import androidx.fragment.app.Fragment

class ItemFragment : Fragment()
