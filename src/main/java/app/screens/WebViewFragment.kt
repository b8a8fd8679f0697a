/*
 * Loads one URL in a WebView and connects it to the app's toolbar title and back handling. The
 * arguments hold the URL, the title and whether JavaScript runs. The WebView reference is kept
 * only between onViewCreated and onDestroyView, and handleBackPressed uses it to step back through
 * the page history.
 */
package app.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import backpress.BackPressAware
import com.lesscouts.janu.R
import interfaces.ToolbarTitleProvider

/** A web page inside the app, under the toolbar title it is opened with; back goes back in the page's history first. */
class WebViewFragment : Fragment(), ToolbarTitleProvider, BackPressAware {

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"
        private const val ARG_JAVASCRIPT = "javaScriptEnabled"

        fun newInstance(url: String, title: String, javaScriptEnabled: Boolean): WebViewFragment {
            return WebViewFragment().also {
                it.arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TITLE, title)
                    putBoolean(ARG_JAVASCRIPT, javaScriptEnabled)
                }
            }
        }
    }

    /**
     * Null outside the view's lifetime; while it is null, back presses are never consumed here.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = requireArguments().getBoolean(ARG_JAVASCRIPT)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(requireArguments().getString(ARG_URL) ?: "")
        this.webView = webView
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    /**
     * Empty when no title argument was given.
     */
    override fun toolbarTitle(): String = requireArguments().getString(ARG_TITLE) ?: ""

    override fun shouldPopBackStack(): Boolean = false

    /**
     * Returns true only after stepping back one page. It returns false when there is no view or no
     * earlier page in the history.
     */
    override fun handleBackPressed(): Boolean {
        val webView = this.webView ?: return false
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }
}
