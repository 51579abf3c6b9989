/*
 * Removes the smallest indentation shared by the non-blank lines and prefixes each line with a new
 * indent. A blank first or last line is dropped. trimIndent calls replaceIndent with an empty
 * indent.
 */
package text

private fun indentWidth(s: String): Int {
    // A line made only of whitespace counts as its full length.
    val endIndex = s.indexOfFirst { c -> !c.isWhitespace() }
    return if (endIndex == -1) s.length else endIndex
}

private fun prefixer(newIndent: String): (String) -> String {
    return if (newIndent.isEmpty()) { line: String -> line } else { line: String -> newIndent + line }
}

public fun String.replaceIndent(newIndent: String): String {
    val lines = lines()
    val minCommonIndent = lines
        .filter(String::isNotBlank)
        .map(::indentWidth)
        .minOrNull() ?: 0

    val resultSizeEstimate = length + newIndent.length * lines.size
    val prefix = prefixer(newIndent)
    val lastIndex = lines.size - 1

    // For "\n  a\n    b\n", the common indent is 2 and the blank first and last lines drop, which
    // gives "a\n  b".
    return lines.mapIndexedNotNull { index, line ->
        if ((index == 0 || index == lastIndex) && line.isBlank()) null
        else prefix(line.drop(minCommonIndent))
    }.joinTo(StringBuilder(resultSizeEstimate), "\n").toString()
}

public fun String.trimIndent(): String = replaceIndent("")
