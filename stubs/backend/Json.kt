// Part of the backend stand-in (stands in for https://www.backend.example/api and the translation
// service): a small JSON reader and writer over plain Kotlin values, so the stand-in needs no
// JSON library. Objects are LinkedHashMap<String, Any?>, arrays ArrayList<Any?>, integers Long,
// other numbers Double.
package backend

/**
 * Parses JSON text with one Reader whose pos cursor is shared by value, string and next. A
 * container reads its first element and then loops on next until the closing bracket. Text left
 * over after the top value, or any malformed input, throws IllegalArgumentException with the
 * position. A digit run with no '.', 'e' or 'E' becomes a Long, or a Double when too long for a
 * Long (twenty 9s, say). write recurses over maps, iterables and scalars, writes non-finite Double
 * or Float as null, and writes other objects as their quoted toString.
 */
object Json {
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        if (reader.pos != text.length) reader.fail("trailing text")
        return value
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Double, is Float -> out.append(if ((value as Number).toDouble().isFinite()) value.toString() else "null")
            is Boolean, is Number -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(v, out) }
                out.append(']')
            }
            else -> quote(value.toString(), out)
        }
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"', '\\' -> out.append('\\').append(c)
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun fail(msg: String): Nothing = throw IllegalArgumentException("JSON: $msg at $pos")

        fun skipSpace() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        private fun expect(c: Char) {
            skipSpace()
            if (s.getOrNull(pos) != c) fail("expected '$c'")
            pos++
        }

        /** After an element: true when [close] ends the container, false after a ','. */
        private fun next(close: Char): Boolean {
            skipSpace()
            return when (s.getOrNull(pos++)) { ',' -> false; close -> true; else -> fail("expected ',' or '$close'") }
        }

        fun value(): Any? {
            skipSpace()
            val c = s.getOrNull(pos) ?: fail("unexpected end")
            return when {
                c == '{' -> {
                    pos++
                    val map = LinkedHashMap<String, Any?>()
                    skipSpace()
                    if (s.getOrNull(pos) == '}') pos++ else do {
                        skipSpace()
                        if (s.getOrNull(pos) != '"') fail("expected key")
                        val key = string()
                        expect(':')
                        map[key] = value()
                    } while (!next('}'))
                    map
                }
                c == '[' -> {
                    pos++
                    val list = ArrayList<Any?>()
                    skipSpace()
                    if (s.getOrNull(pos) == ']') pos++ else do list.add(value()) while (!next(']'))
                    list
                }
                c == '"' -> string()
                s.startsWith("true", pos) -> true.also { pos += 4 }
                s.startsWith("false", pos) -> false.also { pos += 5 }
                s.startsWith("null", pos) -> null.also { pos += 4 }
                c == '-' || c.isDigit() -> {
                    val start = pos
                    while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
                    val t = s.substring(start, pos)
                    if (t.any { it in ".eE" }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
                }
                else -> fail("unexpected '$c'")
            }
        }

        private fun string(): String {
            val sb = StringBuilder()
            pos++
            while (true) {
                val c = s.getOrNull(pos++) ?: fail("unterminated string")
                if (c == '"') return sb.toString()
                if (c != '\\') { sb.append(c); continue }
                when (val e = s.getOrNull(pos++) ?: fail("bad escape")) {
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000c')
                    'u' -> sb.append(s.substring(pos, (pos + 4).coerceAtMost(s.length)).toIntOrNull(16)?.toChar() ?: fail("bad escape")).also { pos += 4 }
                    else -> sb.append(e)
                }
            }
        }
    }
}
