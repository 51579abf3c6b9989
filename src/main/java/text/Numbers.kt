package text

public fun String.toIntOrNull(radix: Int): Int? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    var index = 0
    var isNegative = false
    // Digits accumulate as a negative value because the negative range holds one more value. So
    // "-2147483648" parses, while "2147483648" returns null.
    val limit: Int

    when (get(index)) {
        '-' -> {
            isNegative = true
            limit = Int.MIN_VALUE
            // A lone sign is not a number.
            if (length == 1) return null
            index++
        }
        '+' -> {
            // Using -Int.MAX_VALUE keeps the final negation from overflowing.
            limit = -Int.MAX_VALUE
            if (length == 1) return null
            index++
        }
        else -> {
            limit = -Int.MAX_VALUE
        }
    }

    // This bound is valid for every radix up to 36. The exact limit / radix is computed only once
    // result passes it.
    val limitForMaxRadix = limit / 36
    var limitBeforeMul = limitForMaxRadix
    var result = 0

    while (index < length) {
        val nextChar = get(index)
        val digit = nextChar.digitOf(radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / radix
                // If result is below limit / radix, multiplying by radix would overflow.
                if (result < limitBeforeMul) return null
            } else {
                return null
            }
        }
        result *= radix
        // This is the same as result - digit < limit, but it cannot overflow because limit is
        // negative and digit is small.
        if (result < limit + digit) return null

        result -= digit
        index++
    }
    return if (isNegative) result else -result
}

/**
 * This uses the same negative-accumulation scheme as toIntOrNull(radix) with Long bounds.
 */
public fun String.toLongOrNull(radix: Int): Long? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    var index = 0
    var isNegative = false
    val limit: Long

    when (get(index)) {
        '-' -> {
            isNegative = true
            limit = Long.MIN_VALUE
            if (length == 1) return null
            index++
        }
        '+' -> {
            limit = -Long.MAX_VALUE
            if (length == 1) return null
            index++
        }
        else -> {
            limit = -Long.MAX_VALUE
        }
    }

    val limitForMaxRadix = limit / 36
    var limitBeforeMul = limitForMaxRadix
    var result: Long = 0

    while (index < length) {
        val nextChar = get(index)
        val digit = nextChar.digitOf(radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / radix
                if (result < limitBeforeMul) {
                    return null
                }
            } else {
                return null
            }
        }
        result *= radix
        if (result < limit + digit) {
            return null
        }
        result -= digit
        index++
    }
    return if (isNegative) result else -result
}

/**
 * Parses the string as an [Int] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
public fun String.toIntOrNull(): Int? = toIntOrNull(10)

/**
 * Parses the string as a [Long] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
public fun String.toLongOrNull(): Long? = toLongOrNull(10)

/**
 * Throws IllegalArgumentException when radix is outside 2..36.
 */
internal fun checkRadix(radix: Int): Int {
    if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
        throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
    }
    return radix
}

/**
 * The digit's value in radix, or -1 when the char is not a digit of radix.
 */
internal fun Char.digitOf(radix: Int): Int = Character.digit(code, radix)
