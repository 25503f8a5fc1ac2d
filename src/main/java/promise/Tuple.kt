package promise

/** Two values that arrived together. */
data class Tuple<A, B>(val value: A, val other: B)
