/*
 * A fragment with no view or behaviour of its own.
 */
package catalog

import androidx.fragment.app.Fragment

class CatalogFragment : Fragment()
