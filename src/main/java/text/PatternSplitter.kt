package text

import java.io.Serializable
import java.util.regex.Pattern

/**
 * A utility class for splitting a [CharSequence] input around matches of the given pattern. The matching algorithm is similar to
 * [String.split] and [Regex.split].
 *
 * @param nativePattern The pattern used to split input.
 */
public class PatternSplitter(private val nativePattern: Pattern) : Serializable {

    public constructor(pattern: String) : this(Pattern.compile(pattern))

    /**
     * Splits the [input] sequence around matches of this pattern.
     *
     * @param input the input to split.
     * @param limit non-negative value specifying the maximum number of substrings to return.
     *        Zero by default means no limit is set.
     * @return list of strings computed by splitting the input around matches of this pattern.
     */
    public fun split(input: CharSequence, limit: Int = 0): List<String> {
        requireNonNegativeLimit(limit)

        val matcher = nativePattern.matcher(input)
        // With limit 1 or no match at all, the whole input is the only element.
        if (limit == 1 || !matcher.find()) return listOf(input.toString())

        // The capacity is capped at 10, so a large limit does not preallocate a large list.
        val result = ArrayList<String>(if (limit > 0) limit.coerceAtMost(10) else 10)
        var lastStart = 0

        do {
            result.add(input.subSequence(lastStart, matcher.start()).toString())
            lastStart = matcher.end()
        } while ((limit <= 0 || result.size != limit - 1) && matcher.find())

        // Trailing empty pieces are kept: "a," gives ["a", ""].
        result.add(input.subSequence(lastStart, input.length).toString())
        return result
    }

    public override fun toString(): String = nativePattern.toString()

    public companion object

}

internal fun requireNonNegativeLimit(limit: Int) =
    require(limit >= 0) { "Limit must be non-negative, but was $limit" }
