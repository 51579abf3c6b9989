/*
 * Checks string parsing, indentation, splitting and comparison: the toIntOrNull and toLongOrNull
 * bounds and radix rules, trimIndent and replaceIndent, and this package's PatternSplitter,
 * equalsIgnoreNull and isBlankSequence.
 */
package text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {
    @Test
    fun toIntOrNullWithRadix() {
        assertEquals(127, "7f".toIntOrNull(16))
        assertEquals(35, "Z".toIntOrNull(36))
        assertEquals(-42, "-42".toIntOrNull())
        assertEquals(42, "+42".toIntOrNull())
    }

    @Test
    fun toIntOrNullRejects() {
        assertEquals(Int.MAX_VALUE, "2147483647".toIntOrNull())
        assertEquals(Int.MIN_VALUE, "-2147483648".toIntOrNull())
        // One past either bound is null rather than a wrapped value; a lone sign, the empty string
        // and stray letters are null too.
        assertNull("2147483648".toIntOrNull())
        assertNull("-2147483649".toIntOrNull())
        assertNull("-".toIntOrNull())
        assertNull("+".toIntOrNull())
        assertNull("".toIntOrNull())
        assertNull("12a".toIntOrNull())
        // Digits must be below the radix, while a radix outside 2..36 throws instead of returning
        // null.
        assertNull("2".toIntOrNull(2))
        assertThrows(IllegalArgumentException::class.java) { "1".toIntOrNull(37) }
        assertThrows(IllegalArgumentException::class.java) { "1".toIntOrNull(1) }
    }

    @Test
    fun toLongOrNullWithRadix() {
        assertEquals(255L, "ff".toLongOrNull(16))
        assertEquals(Long.MAX_VALUE, "9223372036854775807".toLongOrNull())
        assertEquals(Long.MIN_VALUE, "-9223372036854775808".toLongOrNull())
        assertNull("9223372036854775808".toLongOrNull())
        assertNull("-".toLongOrNull())
        assertNull("1g".toLongOrNull(16))
        assertThrows(IllegalArgumentException::class.java) { "1".toLongOrNull(37) }
    }

    @Test
    fun indent() {
        // The smallest indent of the non-blank lines, 4, is removed, and the blank first and last
        // lines are dropped.
        assertEquals("a\n  b", "\n    a\n      b\n  ".trimIndent())
        // The common indent here is 2, with the empty line ignored; after it is removed, every
        // line, the empty one too, gets the prefix.
        assertEquals("> x\n> \n>  y", "  x\n\n   y".replaceIndent("> "))
    }

    @Test
    fun split() {
        val comma = PatternSplitter(",")
        // Empty parts, trailing ones included, are kept.
        assertEquals(listOf("a", "b", "", "c", ""), comma.split("a,b,,c,"))
        // A limit caps the number of parts; the last one keeps the unsplit rest.
        assertEquals(listOf("a", "b,c"), comma.split("a,b,c", 2))
        assertEquals(listOf("a,b"), comma.split("a,b", 1))
        assertEquals(listOf("ab"), comma.split("ab"))
        assertThrows(IllegalArgumentException::class.java) { comma.split("a", -1) }
    }

    @Test
    fun compare() {
        assertTrue("Hello".startsWith("he", ignoreCase = true))
        assertFalse("Hello".startsWith("he"))
        assertTrue("Hello".endsWith("LO", ignoreCase = true))
        assertFalse("lo".endsWith("hello", ignoreCase = true))
        assertTrue(equalsIgnoreNull(null, null))
        assertFalse(equalsIgnoreNull(null, "a"))
        assertFalse(equalsIgnoreNull("a", null))
        assertTrue(equalsIgnoreNull("A", "a", ignoreCase = true))
        assertFalse(equalsIgnoreNull("A", "a"))
        assertTrue("".isBlankSequence())
        assertTrue(" \t\n".isBlankSequence())
        assertFalse(" a".isBlankSequence())
    }
}
