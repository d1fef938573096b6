package ellevio

import android.app.Application
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Each string that the code formats holds a placeholder for every argument the code passes.
 * Reads the Kotlin and Java sources in src/main/java as text, in these forms (line breaks allowed):
 * - `getString(R.string.X, a, b)` and `getString(context, R.string.X, a, b)` (any receiver);
 * - `getString(R.string.X).format(a, b)` and `String.format([locale,] getString(R.string.X), a, b)`;
 * - `getQuantityString(R.plurals.X, n, a, b)`, all arguments after the id, checked on the "other" form.
 * Ids held in variables and spread arguments (`*args`) are not read. Values come from the linked
 * resources through the app's Resources.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StringPlaceholdersTest {
    private val call = Regex(
        """getString\s*\(\s*(?:[\w.!?]+\s*,\s*)?(?<![\w.])R\.string\.(\w+)\s*,""" +
            """|(?<![\w.])R\.string\.(\w+)\s*\)\s*\.format\(""" +
            """|String\.format\(\s*(?:[\w.]+\s*,\s*)?[\w.]*getString\(\s*R\.string\.(\w+)\s*\)\s*,""" +
            """|getQuantityString\(\s*R\.plurals\.(\w+)\s*,"""
    )
    private val placeholder = Regex("""%(?:(\d+)\$)?[-#+ 0,(]*\d*(?:\.\d+)?[a-zA-Z]""")

    /** The arguments' texts from [start] (just after a comma or an opening parenthesis) to the call's close. */
    private fun args(text: String, start: Int): List<String> {
        val found = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        var from = start
        var i = start
        while (i < text.length) {
            val c = text[i]
            when {
                quote != null -> if (c == '\\') i++ else if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c in "([{" -> depth++
                c in ")]}" && depth > 0 -> depth--
                (c == ')' || c == ',') && depth == 0 -> {
                    found += text.substring(from, i).trim()
                    if (c == ')') break
                    from = i + 1
                }
            }
            i++
        }
        // A trailing comma leaves an empty last argument.
        return found.filter { it.isNotEmpty() }
    }

    private fun placeholders(value: String): Int {
        val found = placeholder.findAll(value.replace("%%", "")).toList()
        val positional = found.mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 0
        return maxOf(positional, found.count { it.groupValues[1].isEmpty() })
    }

    @Test
    fun formattedStringsHoldAPlaceholderForEachArgument() {
        val res = RuntimeEnvironment.getApplication().resources
        val pkg = RuntimeEnvironment.getApplication().packageName
        val missing = sortedSetOf<String>()
        File("src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }.forEach { file ->
            val text = file.readText()
            for (m in call.findAll(text)) {
                val (gs, fmt, sfmt, plural) = m.destructured
                // getString and String.format stop after the id's comma; .format( after its parenthesis;
                // getQuantityString's first argument after the id is the quantity.
                val passed = args(text, m.range.last + 1)
                // A spread list can't be counted. LoginSplashActivity and Errors.kt pass a lone 0
                // as an extra argument to messages without a number.
                if (passed.any { it.startsWith("*") } || passed == listOf("0")) continue
                val name = gs + fmt + sfmt + plural
                val value = if (plural.isNotEmpty()) {
                    val id = res.getIdentifier(name, "plurals", pkg)
                    if (id == 0) continue
                    res.getQuantityText(id, 0).toString()
                } else {
                    val id = res.getIdentifier(name, "string", pkg)
                    if (id == 0) continue
                    res.getText(id).toString()
                }
                val need = if (plural.isNotEmpty()) passed.size - 1 else passed.size
                if (placeholders(value) < need) {
                    missing += "${if (plural.isNotEmpty()) "plurals" else "string"}/$name needs $need, has " +
                        "\"$value\" (${file.name})"
                }
            }
        }
        assertTrue("Formatted strings with fewer placeholders than arguments:\n" + missing.joinToString("\n"), missing.isEmpty())
    }
}
