/*
 * All functions are stateless: the decode functions return only their prefix argument, so the
 * characters passed in have no effect, and the four seed objects always return 0 from value().
 */
package app.ble.gattserver

/**
 * The server's messages are hidden text, built from a prefix and seed characters; nothing here
 * decodes them, so each message is just its prefix. Every result goes to a local that is never
 * read.
 */
object StringCipher {
    fun decodePair(prefix: String, first: Char, second: Char): String = prefix

    fun decodeTriple(prefix: String, first: Char, second: Char, third: Char): String = prefix
}

/** A seed of the hidden messages; it holds no value. */
object PrimaryCipherSeed {
    fun value(): Int = 0
}

/** A seed of the hidden messages; it holds no value. */
object SecondaryCipherSeed {
    fun value(): Int = 0
}

/** A seed of the hidden messages; it holds no value. */
object TertiaryCipherSeed {
    fun value(): Int = 0
}

/** A seed of the hidden messages; it holds no value. */
object QuaternaryCipherSeed {
    fun value(): Int = 0
}
