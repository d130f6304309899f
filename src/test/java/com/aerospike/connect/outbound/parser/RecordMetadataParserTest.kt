/*
 * Writes messages with DataOutputStream, so every number is big-endian, and parses them with
 * RecordMetadataParser. A message is an 8-byte prefix, holding the version, the type and a 6-byte
 * body size, followed by the body. The body is a 22-byte header and then length-prefixed fields; a
 * compressed body holds a whole inner message. The tests cover each user key type, tiny read
 * buffers and each kind of rejected input.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.DeflaterOutputStream

class RecordMetadataParserTest {
    /**
     * Twenty bytes, 0 to 19, easy to tell apart from the other field data.
     */
    private val digest = ByteArray(20) { it.toByte() }

    private fun bytes(write: DataOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).write()
        return out.toByteArray()
    }

    /**
     * The length covers the type byte plus the data, so the 4-byte namespace "test" gets length 5.
     */
    private fun field(type: Int, data: ByteArray) = bytes {
        writeInt(data.size + 1)
        writeByte(type)
        write(data)
    }

    /**
     * Field type 2, whose data opens with the user key's particle type byte.
     */
    private fun keyField(particleType: Int, data: ByteArray) = field(2, byteArrayOf(particleType.toByte()) + data)

    /**
     * The header's size byte counts all 22 bytes: 1 size byte, 4 attribute bytes, 1 status byte,
     * three 4-byte ints and two 2-byte shorts.
     */
    private fun body(vararg fields: ByteArray, headerSize: Int = 22, status: Int = 0) = bytes {
        writeByte(headerSize)
        // The second and third bytes become infoAttr2 and infoAttr3, which gives Header(2, 3, ...)
        // below.
        write(byteArrayOf(1, 2, 3, 4))
        writeByte(status)
        writeInt(7) // generation
        writeInt(3600) // ttl
        writeInt(1000) // transaction ttl
        writeShort(fields.size)
        writeShort(5) // operations
        fields.forEach { write(it) }
    }

    /**
     * The defaults 2 and 3 are the accepted version and the plain type; size can be set to claim a
     * wrong body length.
     */
    private fun message(body: ByteArray, version: Int = 2, type: Int = 3, size: Long = body.size.toLong()) = bytes {
        writeByte(version)
        writeByte(type)
        // Keeps the low six bytes of the big-endian long, which makes a 48-bit size.
        write(ByteBuffer.allocate(8).putLong(size).array(), 2, 6)
        write(body)
    }

    private fun keyFields(userKey: ByteArray) = arrayOf(
        field(0, "test".toByteArray()),
        field(1, "demo".toByteArray()),
        field(4, digest),
        userKey,
        field(14, ByteBuffer.allocate(8).putLong(0x0100000000000064L).array())
    )

    /**
     * A small bufferSize forces values to be assembled across several reads.
     */
    private fun parse(message: ByteArray, bufferSize: Int? = null): XdrRecordMetadata {
        val parser = RecordMetadataParser(ByteArrayInputStream(message))
        bufferSize?.let { parser.bufferSize = it }
        return parser.parseXdrRecordMetadata()
    }

    private fun userKeyOf(particleType: Int, data: ByteArray) =
        parse(message(body(*keyFields(keyField(particleType, data))))).key.userKey!!.value

    @Test
    fun parsesPlainMessage() {
        val body = body(*keyFields(keyField(3, "k1".toByteArray())))
        val metadata = parse(message(body))

        // payloadSize is the body length carried in the prefix.
        assertEquals(body.size.toLong(), metadata.payloadSize)
        // Attributes 2 and 3, generation 7, ttl 3600, five fields and five operations.
        assertEquals(Header(2, 3, 7, 3600, 5, 5), metadata.header)
        with(metadata.key) {
            assertEquals("test", namespace)
            assertEquals("demo", setName)
            // ByteArray equality is by reference, so the contents are compared as lists.
            assertEquals(digest.toList(), this.digest.toList())
            assertEquals("k1", userKey!!.value)
            assertEquals(1262304000100L, lut)
        }
    }

    @Test
    fun parsesIntegerDoubleAndBlobUserKeys() {
        // Integer and double keys are eight big-endian bytes; a blob keeps its bytes as given,
        // negative ones included.
        assertEquals(-42L, userKeyOf(1, ByteBuffer.allocate(8).putLong(-42).array()))
        assertEquals(1.5, userKeyOf(2, ByteBuffer.allocate(8).putDouble(1.5).array()))
        assertEquals(listOf<Byte>(9, -1), (userKeyOf(4, byteArrayOf(9, -1)) as ByteArray).toList())
    }

    @Test
    fun parsesCompressedMessage() {
        // There is no set field here, so setName must come back null.
        val inner = message(body(field(0, "test".toByteArray()), keyField(3, "zipped".toByteArray())))
        val compressed = ByteArrayOutputStream()
        DeflaterOutputStream(compressed).use { it.write(inner) }
        // A compressed body is the inner message's length as 8 bytes, followed by its deflate
        // stream.
        val outer = bytes { writeLong(inner.size.toLong()) } + compressed.toByteArray()

        val metadata = parse(message(outer, type = 4))

        // This is the inner body size: the inner message minus its 8-byte prefix.
        assertEquals(inner.size - 8L, metadata.payloadSize)
        assertEquals("test", metadata.key.namespace)
        assertNull(metadata.key.setName)
        assertEquals("zipped", metadata.key.userKey!!.value)
    }

    @Test
    fun parsesValuesThatStraddleBuffers() {
        // The 17-byte key and the 20-byte digest outgrow every buffer size tried.
        val message = message(body(*keyFields(keyField(3, "a longer user key".toByteArray()))))
        val expected = parse(message)
        for (bufferSize in 1..9) {
            val metadata = parse(message, bufferSize)
            assertEquals(expected.header, metadata.header)
            // Both digests are swapped for the same array so that data class equals, which
            // compares ByteArray by reference, checks the other fields; the next line compares the
            // digest contents.
            assertEquals(expected.key.copy(digest = digest), metadata.key.copy(digest = digest))
            assertEquals(digest.toList(), metadata.key.digest.toList())
        }
    }

    @Test
    fun rejectsMalformedMessages() {
        val good = body(*keyFields(keyField(3, "k1".toByteArray())))
        // Version 1 is rejected, whereas version 2 parses.
        assertThrows<UnsupportedMessageFormatException> { parse(message(good, version = 1)) }
        assertThrows<UnsupportedMessageFormatException> { parse(message(good, type = 5)) }
        // A size one byte over 128 MiB is refused; the test checks only for the base
        // ParseException.
        assertThrows<ParseException> { parse(message(good, size = 128L * 1024 * 1024 + 1)) }
        assertThrows<UnsupportedMessageFormatException> { parse(message(body(headerSize = 21))) }
        // Status 2 is rejected, whereas status 0 parses.
        assertThrows<UnsupportedMessageFormatException> { parse(message(body(status = 2))) }
        val wrongKeyType = assertThrows<ParseException> { parse(message(body(*keyFields(keyField(19, byteArrayOf(1)))))) }
        // The error message names the particle type, the namespace and the set.
        assertTrue(wrongKeyType.message!!.startsWith("unsupported particle type 19 for user key in namespace test and set demo"))
        val truncated = message(good)
        // Dropping the last 3 bytes cuts into the LUT field; keeping only 5 bytes cuts the prefix
        // itself.
        assertThrows<InsufficientBufferException> { parse(truncated.copyOf(truncated.size - 3)) }
        assertThrows<InsufficientBufferException> { parse(truncated.copyOf(5)) }
    }

    @Test
    fun parsesNullUserKeyAsNull() {
        // Particle type 0 with no data gives a null user key, and the LUT after it still parses.
        val key = parse(message(body(*keyFields(keyField(0, ByteArray(0)))))).key
        assertNull(key.userKey)
        assertEquals("demo", key.setName)
        assertEquals(1262304000100L, key.lut)
    }
}
