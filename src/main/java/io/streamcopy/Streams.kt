package io.streamcopy

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies until read returns -1 and returns the total bytes written.
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var size = 0L
    val bs = ByteArray(bufferSize)
    var rc = read(bs)
    while (rc >= 0) {
        out.write(bs, 0, rc)
        size += rc
        rc = read(bs)
    }
    return size
}
