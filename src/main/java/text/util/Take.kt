package text.util

/**
 * Returns a string containing first [n] characters from this string, or the entire string if this string is shorter.
 */
fun String.take(n: Int): String {
    require(n >= 0) { "Requested character count $n is less than zero." }
    // Clamping to length lets a count larger than the string return the whole string instead of
    // throwing.
    return substring(0, n.coerceAtMost(length))
}
