// Stand-in for the outside runtime com.e1c.g5rt, which no registry serves: only what this library calls.
package com.e1c.g5rt.bytes

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * An immutable sequence of bytes.
 */
class ByteString private constructor(private val bytes: ByteArray) {

    fun newInput(): InputStream = ByteArrayInputStream(bytes)

    fun size(): Int = bytes.size

    override fun equals(other: Any?): Boolean = other is ByteString && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        fun wrap(bytes: ByteArray): ByteString = ByteString(bytes)
    }
}
