/*
 * Cleans HTML for display with jsoup in two passes. The first pass drops blank elements whose
 * parent is not a p or span. A simple-text safelist, extended with br, b, a, p, li, ul, h2 and
 * href, then filters the body. The second pass re-parses the result, moves bold text in list items
 * outside a ul into paragraphs and drops blank elements again. The result is the whole re-parsed
 * document, not only the body fragment.
 */
package app.commerce.helpers

import org.jsoup.safety.Safelist
import timber.log.Timber
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Tag

object HtmlSanitizer {

    private const val TAG = "ImioHelper"

    /**
     * Restructures <b> elements whose <li> parent is not inside a <ul>, and removes blank
     * elements that are not inside a <p> or <span>.
     */
    private fun wrapListItems(html: String): String {
        val doc: Document = Jsoup.parse(html)

        // select returns a list gathered before the loop, so elements removed during the loop are
        // still visited later in it.
        for (elt in doc.select("*")) {
            val text = elt.text()
            if (elt.tag() == Tag.valueOf("b")) {
                val eltParent = elt.parent()
                if (eltParent != null &&
                    eltParent.tag() == Tag.valueOf("li") &&
                    (eltParent.parent() == null || eltParent.parent().tag() != Tag.valueOf("ul"))
                ) {
                    //changement du contenu du li
                    //<li><b>text en gras</b>
                    elt.remove()
                    // The detached b goes into a new p appended as the last child of the same li,
                    // so li holding x, b(y), z becomes li holding x, z, p(b(y)).
                    val p = Element("p")
                    elt.appendTo(p)
                    p.appendTo(eltParent)
                }
            }

            // Elements with no text at all, such as br, count as blank and are removed unless
            // their direct parent is a p or span.
            if (text.isBlank() &&
                (elt.parent() == null ||
                        (elt.parent().tag() != Tag.valueOf("p") &&
                                elt.parent().tag() != Tag.valueOf("span")))
            ) {
                elt.remove()
            }
        }

        return doc.outerHtml()
    }

    /**
     * Removes blank elements outside <p> and <span>, cleans the body with a simple-text
     * safelist and then restructures the result with [wrapListItems].
     */
    fun sanitizeHtml(html: String): String {
        val safelist = Safelist.simpleText()
        safelist.removeTags("u")
            .removeTags("div")
            .removeTags("span")
            .removeTags("table")
            .removeTags("tbody")
            .removeTags("tr")
            .addTags("br")
            .addTags("b")
            .addTags("a")
            .addTags("p")
            .addTags("li")
            .addTags("ul")
            .addTags("h2")
            .addAttributes(":all", "href")

        val doc: Document = Jsoup.parse("<html><head></head><body>$html</body></html>")
        for (elt in doc.select("*")) {
            // An exception thrown while checking or removing one element is logged, and the loop
            // goes on with the next element.
            try {
                val text = elt.text()
                if (text.isBlank() &&
                    (elt.parent() == null ||
                            (elt.parent().tag() != Tag.valueOf("p") &&
                                    elt.parent().tag() != Tag.valueOf("span")))
                ) {
                    elt.remove()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Exception : " + e.message)
            }
        }

        val safe = Jsoup.clean(doc.body().outerHtml(), safelist)
        return wrapListItems(safe)
    }
}
