/*
 * Provides string comparisons with an optional ignoreCase flag by casting to java.lang.String and
 * calling its methods. The Suppress annotation permits those casts. Case-insensitive prefix and
 * suffix checks go through regionMatchesImpl.
 */
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package text

public fun String.endsWith(suffix: String, ignoreCase: Boolean = false): Boolean =
    if (!ignoreCase)
        (this as java.lang.String).endsWith(suffix) else
        this.regionMatchesImpl(this.length - suffix.length, suffix, 0, suffix.length, ignoreCase = true)

public fun equalsIgnoreNull(string1: String?, string2: String?, ignoreCase: Boolean = false): Boolean =
    if (string1 == null)
        /**
         * Two nulls are equal, and a null never equals a non-null string.
         */
        string2 == null else
        (if (!ignoreCase) string1.equals(string2) else (string1 as java.lang.String).equalsIgnoreCase(string2))

/**
 * An empty sequence counts as blank, since all returns true when there are no elements.
 */
public fun CharSequence.isBlankSequence(): Boolean =
    all { it.isWhitespace() }

internal fun String.regionMatchesImpl(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean =
    if (!ignoreCase)
        (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length) else
        (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)

public fun String.startsWith(prefix: String, ignoreCase: Boolean = false): Boolean =
    if (!ignoreCase)
        (this as java.lang.String).startsWith(prefix) else
        this.regionMatchesImpl(0, prefix, 0, prefix.length, ignoreCase)
