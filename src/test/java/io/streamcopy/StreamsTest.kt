/*
 * Checks that copyTo returns the byte count and copies every byte, with 300 bytes needing three
 * fills of a 128-byte buffer and an empty stream giving 0.
 */
package io.streamcopy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class StreamsTest {
    @Test
    fun copyTo() {
        val data = ByteArray(300) { it.toByte() }
        val out = ByteArrayOutputStream()
        assertEquals(300L, ByteArrayInputStream(data).copyTo(out, bufferSize = 128))
        assertArrayEquals(data, out.toByteArray())
        assertEquals(0L, ByteArrayInputStream(ByteArray(0)).copyTo(out))
    }
}
