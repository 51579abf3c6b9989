/*
 * Copies bytes from the receiver to out through one reused buffer until read returns -1, returning
 * the total; neither stream is closed.
 */
package io.streamcopy

import java.io.InputStream
import java.io.OutputStream

fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var size = 0L
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        size += bytes
        bytes = read(buffer)
    }
    return size
}
