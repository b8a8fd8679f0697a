package text

import java.text.Normalizer

/** Folds accents away: "Liège" gives "Liege". Case is kept. */
object TextNormalizer {
    fun normalize(text: CharSequence): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")
}
