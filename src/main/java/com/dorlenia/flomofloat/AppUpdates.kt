package com.dorlenia.flomofloat

import java.io.ByteArrayOutputStream
import java.io.InputStream

private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4 * 1024)
    while (true) {
        val size = read(buffer)
        if (size == -1) break
        // Throws IllegalStateException once the total would pass limit. Exactly limit bytes is
        // allowed.
        check(output.size() + size <= limit)
        output.write(buffer, 0, size)
    }
    return output.toByteArray()
}
