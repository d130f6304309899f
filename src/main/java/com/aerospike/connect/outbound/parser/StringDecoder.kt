/*
 * Charset.decode replaces malformed bytes instead of throwing, and it consumes the buffer from
 * position to limit.
 */
package com.aerospike.connect.outbound.parser

import java.nio.ByteBuffer

/**
 * Decodes the strings of a message, which are UTF-8.
 */
class StringDecoder {
    fun decodeBytes(bytes: ByteBuffer): String = Charsets.UTF_8.decode(bytes).toString()
}
