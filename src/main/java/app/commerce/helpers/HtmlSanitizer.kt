package app.commerce.helpers

import ei.b_2
import hi.a_2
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

        // Blankness is judged from the text captured before any restructuring of this element.
        for (elt in doc.F0("*")) {
            val text = elt.K0()
            if (elt.tag() == Tag.valueOf("b")) {
                val eltParent = elt.parent()
                // Only a <b> whose <li> is not directly inside a <ul> is moved into a new <p>.
                if (eltParent != null &&
                    eltParent.tag() == Tag.valueOf("li") &&
                    (eltParent.parent() == null || eltParent.parent().tag() != Tag.valueOf("ul"))
                ) {
                    //changement du contenu du li
                    //<li><b>text en gras</b>
                    elt.K()
                    val p = Element("p")
                    elt.b0(p)
                    p.b0(eltParent)
                }
            }

            if (text.isBlank() &&
                (elt.parent() == null ||
                        (elt.parent().tag() != Tag.valueOf("p") &&
                                elt.parent().tag() != Tag.valueOf("span")))
            ) {
                elt.K()
            }
        }

        return doc.outerHtml()
    }

    /**
     * Removes blank elements outside <p> and <span>, cleans the body with a simple-text
     * safelist and then restructures the result with [wrapListItems].
     */
    fun sanitizeHtml(html: String): String {
        val safelist = b_2.h()
        safelist.g("u")
            .g("div")
            .g("span")
            .g("table")
            .g("tbody")
            .g("tr")
            .b("br")
            .b("b")
            .b("a")
            .b("p")
            .b("li")
            .b("ul")
            .b("h2")
            .a(":all", "href")

        // The fragment is wrapped in a full document so its content always lands in <body>.
        val doc: Document = Jsoup.parse("<html><head></head><body>$html</body></html>")
        // A failure on one element is logged and the loop moves on to the rest.
        for (elt in doc.F0("*")) {
            try {
                val text = elt.K0()
                if (text.isBlank() &&
                    (elt.parent() == null ||
                            (elt.parent().tag() != Tag.valueOf("p") &&
                                    elt.parent().tag() != Tag.valueOf("span")))
                ) {
                    elt.K()
                }
            } catch (e: Exception) {
                a_2.a(TAG).b("Exception : " + e.message)
            }
        }

        // Only the body is cleaned. The output of wrapListItems, including any <p> it adds, is not
        // cleaned again.
        val safe = Jsoup.clean(doc.body().outerHtml(), safelist)
        return wrapListItems(safe)
    }
}
