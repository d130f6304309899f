/*
 * Reads the metadata at the head of an XDR record message from an InputStream: the 8-byte protocol
 * header, an optional compressed wrapper, the 22-byte message header and the key fields, which it
 * returns as XdrRecordMetadata. parseXdrRecordMetadata fixes the order. It calls a version hook,
 * reads the payload size straight from the raw stream, then calls initBuffers so that all later
 * reads go through chunked MessageBuffers over the stream, which is inflated if the message was
 * compressed. The readers share buffer, position and a small scratch buffer, and they fetch the
 * next chunk when the current one runs out. totalReadBytes plus position counts the bytes consumed
 * from the chunked input.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.ParticleType
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.InflaterInputStream
import org.msgpack.core.buffer.InputStreamBufferInput
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * Open so that subclasses can override parseProtocolVersion and use the protected readers. An
 * instance holds cursor state across calls, so each read continues where the last one stopped.
 */
open class RecordMetadataParser(inputStream: InputStream){
    companion object {
        val logger: KLogger = KotlinLogging.logger("record-parser")
        val metadataLogger: KLogger = KotlinLogging.logger("record-metadata-parser")
        private const val PROTOCOL_VERSION = 2
        private const val MESSAGE_TYPE = 3
        private const val COMPRESSED_MESSAGE_TYPE = 4
        /**
         * Equals 134217728 bytes. It caps the declared protocol size, the uncompressed size and
         * any single skip or byte read.
         */
        private const val PROTO_SIZE_MAX = 128 * 1024 * 1024 // 128M limit
        /**
         * Matches the bytes parseMessageHeader consumes: size, skipped, info2, info3, skipped and
         * status at one byte each, generation, ttl and a skipped int at four each, then two
         * shorts.
         */
        private const val MESSAGE_HEADER_SIZE = 22
        /**
         * Epoch offset in milliseconds, added to the 40-bit LUT value read from the key fields.
         */
        private const val CITRUSLEAF_EPOCH_MS = 1262304000000L
        /**
         * Initial buffer has size 0, so the first readByte, skip or number read immediately calls
         * nextBuffer.
         */
        private val EMPTY_BUFFER = MessageBuffer.wrap(ByteArray(0))
    }

    /**
     * Replaced by an InflaterInputStream for compressed messages, so initBuffers wraps the
     * decompressed data.
     */
    private var inputStream: InputStream = inputStream
    protected var buffer: MessageBuffer? = EMPTY_BUFFER
    protected var position = 0
    /**
     * Eight-byte scratch area where a number split across two or more chunks is stitched together
     * before decoding.
     */
    private val numberBuffer = MessageBuffer.allocate(Long.SIZE_BYTES)
    /**
     * Offset inside the MessageBuffer returned by prepareNumberBuffer at which the number starts:
     * the live position for in-place reads, 0 for stitched ones.
     */
    private var nextReadPosition = 0
    private val decoder = StringDecoder()
    
    protected var inputBuffers: MessageBufferInput? = null
    /**
     * Sum of the sizes of chunks already left behind; the current chunk is added only when the
     * next one is fetched.
     */
    private var totalReadBytes = 0L
    
    /**
     * Chunk size handed to InputStreamBufferInput in initBuffers, so changing it only has an
     * effect before parseXdrRecordMetadata runs.
     */
    internal var bufferSize: Int = 8 * 1024
        set(value) {
            // total read bytes must be 0, i.e. parsing must not have started yet
            check(totalReadBytes <= 0) {
                "setBufferSize() should not be called once parsing has begun"
            }
            field = value
        }
    
    @Throws(InsufficientBufferException::class)
    private fun getNextBuffer(): MessageBuffer {
        // A null from next() means the chunked input is exhausted, which surfaces as
        // InsufficientBufferException to every reader. inputBuffers must already be set by
        // initBuffers.
        val next = inputBuffers!!.next() ?: throw InsufficientBufferException()
        assert(buffer != null)

        // account for the buffer that has just been consumed
        totalReadBytes += buffer!!.size().toLong()
        return next
    }

    /**
     * Hook run on the raw stream before the protocol header is read; the base implementation
     * consumes nothing.
     */
    open fun parseProtocolVersion(input: InputStream) {
    }
    
    @Throws(UnsupportedMessageFormatException::class, InsufficientBufferException::class, ParseException::class)
    fun parseXdrRecordMetadata(): XdrRecordMetadata {
        parseProtocolVersion(inputStream)

        val payloadSize = parsePayloadSize()
        // Must come after parsePayloadSize, because that call may swap inputStream for the
        // inflating stream the buffers must read from.
        initBuffers()

        val header = parseMessageHeader()
        val xdrKey = parseAerospikeKeyFields(header.numberOfFields)

        return XdrRecordMetadata(payloadSize, header, xdrKey)
    }

    @Throws(UnsupportedMessageFormatException::class)
    private fun parsePayloadSize(): Long {
        // Read directly from the stream rather than through the chunked buffers, which do not
        // exist yet.
        val protoHeader = readBytes(inputStream, Long.SIZE_BYTES)

        val protoVersion = protoHeader[0].toInt()
        val protoType = protoHeader[1].toInt()
        // Bytes 2 to 7 form a 48-bit big-endian size; for example 00 00 00 00 01 00 gives 256.
        var protoSize = bytesToLong(protoHeader, 2, 6)
        logger.trace("parsed protocol header: version={}, type={}, size={}", protoVersion, protoType, protoSize)

        if (protoVersion != PROTOCOL_VERSION) {
            throw UnsupportedMessageFormatException("unsupported protocol version - expected: $PROTOCOL_VERSION, actual: $protoVersion")
        }

        if (protoSize > PROTO_SIZE_MAX) {
            throw ParseException("message size exceeds limit: $protoSize > $PROTO_SIZE_MAX")
        }

        when (protoType) {
            COMPRESSED_MESSAGE_TYPE -> {
                inputStream = inflateStream(inputStream)
                // Recursion reads the inner protocol header from the decompressed stream. Its
                // version and size are checked again, and its size, not the outer one, is
                // returned.
                protoSize = parsePayloadSize()
            }
            
            MESSAGE_TYPE -> {}
            
            else -> {
                throw UnsupportedMessageFormatException("unsupported message type - expected: $MESSAGE_TYPE, actual: $protoType")
            }
        }    
        
        return protoSize
    }

    @Throws(InsufficientBufferException::class)
    protected fun readBytes(input: InputStream, size: Int): ByteArray {
        val buf = ByteArray(size)
        var remainingBytes = size
        var offset = 0
        while (remainingBytes > 0) {
            val consumedBytes = input.read(buf, offset, remainingBytes)
            if (consumedBytes < 0) {
                break
            }

            remainingBytes -= consumedBytes
            offset += consumedBytes
        }

        if (remainingBytes > 0) {
            throw InsufficientBufferException(size, size - remainingBytes)
        }

        return buf
    }

    /**
     * Big-endian accumulation with each byte masked to unsigned, e.g. bytes 01 FF give 0x01FF =
     * 511 rather than a sign-extended value.
     */
    protected fun bytesToLong(bytes: ByteArray, off: Int = 0, len: Int = bytes.size): Long {
        var result = 0L
        for (i in off until off+len) {
            result = result shl 8
            result = result or (bytes[i].toLong() and 0xff)
        }

        return result
    }
    
    private fun inflateStream(inputStream: InputStream): InputStream {
        // The 8-byte uncompressed size is read raw; only its range is checked and the value is not
        // used afterwards.
        var uncompressedSize = bytesToLong(readBytes(inputStream, Long.SIZE_BYTES))

        // if the size is out of range, retry with the byte order reversed
        if (uncompressedSize > PROTO_SIZE_MAX) {
            // For example, 4096 sent low byte first reads as 0x0010000000000000, which is over the
            // limit, and reversing gives 0x1000 = 4096.
            uncompressedSize = java.lang.Long.reverseBytes(uncompressedSize)
        }

        if (uncompressedSize > PROTO_SIZE_MAX) {
            throw ParseException("uncompressed message size exceeds limit: $uncompressedSize > $PROTO_SIZE_MAX")
        }

        // Everything after the size prefix is handed to the inflater, using the default Inflater's
        // zlib format.
        return InflaterInputStream(inputStream)
    }

    @Throws(InsufficientBufferException::class, UnsupportedMessageFormatException::class)
    private fun parseMessageHeader(): Header {
        val headerSize = readByte()
        if (headerSize != MESSAGE_HEADER_SIZE.toByte()) {
            throw UnsupportedMessageFormatException("unsupported message header size - expected $MESSAGE_HEADER_SIZE bytes, received $headerSize bytes")
        }

        skipBytes(1L)
        val infoAttr2 = readByte()
        val infoAttr3 = readByte()
        skipBytes(1L)
        val statusCode = readByte()
        if (statusCode != 0.toByte()) {
            throw UnsupportedMessageFormatException("unsupported status code - expected: 0, actual: $statusCode")
        }
        
        val generation = readInt()
        val timeToLive = readInt()
        skipBytes(4L)
        // numberOfFields drives the loop in parseAerospikeKeyFields; numberOfOperations is only
        // returned in the header.
        val numberOfFields = readShort()
        val numberOfOperations = readShort()
        return Header(
            infoAttr2,
            infoAttr3,
            generation,
            timeToLive,
            numberOfFields,
            numberOfOperations
        )
    }

    @Throws(InsufficientBufferException::class)
    protected fun readByte(): Byte {
        // Fast path inside the current chunk; otherwise fetch a chunk and take its first byte,
        // recursing past empty chunks until data or InsufficientBufferException.
        if (buffer!!.size() > position) {
            val byte = buffer!!.getByte(position)
            position++
            return byte
        }

        nextBuffer()
        return if (buffer!!.size() > 0) {
            val byte = buffer!!.getByte(0)
            position = 1
            byte
        } else {
            readByte()
        }
    }

    @Throws(InsufficientBufferException::class)
    protected fun skipBytes(numBytes: Long) {
        // Rejects negative or oversized counts before moving across any chunk.
        if (numBytes < 0 || numBytes > PROTO_SIZE_MAX) {
            throw ParseException("invalid number of bytes to skip: $numBytes")
        }

        var remaining = numBytes
        while (true) {
            val bufRemaining = buffer!!.size() - position
            // When the count exactly equals what is left, position lands at the chunk end and the
            // next read fetches a new chunk.
            if (bufRemaining >= remaining) {
                position += remaining.toInt()
                return
            }

            position += bufRemaining
            remaining -= bufRemaining.toLong()
            nextBuffer()
        }
    }

    /**
     * readShort, readInt, readLong and readDouble all decode from prepareNumberBuffer's result at
     * nextReadPosition, so a number may span chunk boundaries.
     */
    @Throws(InsufficientBufferException::class)
    protected fun readShort(): Short {
        val buffer = prepareNumberBuffer(Short.SIZE_BYTES)
        return buffer.getShort(nextReadPosition)
    }

    @Throws(InsufficientBufferException::class)
    protected fun readInt(): Int {
        val buffer = prepareNumberBuffer(Int.SIZE_BYTES)
        return buffer.getInt(nextReadPosition)
    }
    
    @Throws(InsufficientBufferException::class)
    protected fun readLong(): Long {
        val buffer = prepareNumberBuffer(Long.SIZE_BYTES)
        return buffer.getLong(nextReadPosition)
    }

    @Throws(InsufficientBufferException::class)
    protected fun readDouble(): Double {
        val buffer = prepareNumberBuffer(Double.SIZE_BYTES)
        return buffer.getDouble(nextReadPosition)
    }

    @Throws(InsufficientBufferException::class)
    protected fun readString(numBytes: Int): String {
        // Bytes are gathered across chunks first, so a string split between chunks decodes as one
        // piece.
        val bytes = readBytesToBuffer(numBytes)
        return decoder.decodeBytes(bytes)
    }
    
    @Throws(InsufficientBufferException::class)
    protected fun readBytesToBuffer(numBytes: Int): ByteBuffer {
        if (numBytes < 0 || numBytes > PROTO_SIZE_MAX) {
            throw ParseException("invalid number of bytes to read: $numBytes")
        }

        // Heap allocation, so the result is array-backed as copyBytes requires.
        val bytes = ByteBuffer.allocate(numBytes)
        
        while (true) {
            val bytesRemaining = bytes.remaining()
            val bufRemaining = buffer!!.size() - position
            if (bufRemaining >= bytesRemaining) {
                // current buffer has enough data start copying data
                buffer!!.getBytes(position, bytesRemaining, bytes)
                position += bytesRemaining
                break
            }

            // current buffer does not have enough data yet.
            // read whatever is available already and try again in the next round after getting a new buffer
            buffer!!.getBytes(position, bufRemaining, bytes)
            position += bufRemaining
            nextBuffer()
        }

        // Rewound so the caller reads from offset 0 after the copies advanced it to the end.
        bytes.rewind()
        return bytes
    }

    private fun nextBuffer() {
        buffer = getNextBuffer()
        position = 0
    }

    /**
     * Example: reading an int with one byte left puts that byte at numberBuffer[0], fetches a
     * chunk, copies three bytes to offsets 1 to 3, sets position 3 and nextReadPosition 0. Chunks
     * smaller than what is still needed are copied whole and the loop fetches again.
     */
    private fun prepareNumberBuffer(length: Int): MessageBuffer {
        var remainingBytes = length
        var offset = 0
        val bufRemaining = buffer!!.size() - position
        if (bufRemaining >= remainingBytes) {
            nextReadPosition = position
            position += remainingBytes
            return buffer!!
        }

        if (bufRemaining > 0) {
            numberBuffer.putMessageBuffer(0, buffer!!, position, bufRemaining)
            remainingBytes -= bufRemaining
            offset += bufRemaining
        }

        while (true) {
            nextBuffer()
            val bufSize = buffer!!.size()
            if (bufSize >= remainingBytes) {
                break
            }

            numberBuffer.putMessageBuffer(offset, buffer!!, 0, bufSize)
            remainingBytes -= bufSize
            offset += bufSize
        }

        // Copies only the bytes still needed, and position then points just past them in the new
        // chunk.
        numberBuffer.putMessageBuffer(offset, buffer!!, 0, remainingBytes)
        position = remainingBytes
        nextReadPosition = 0
        return numberBuffer
    }

    /**
     * Position counts the bytes used in the current chunk, which totalReadBytes does not yet
     * include.
     */
    protected fun getTotalReadBytes(): Long {
        return totalReadBytes + position
    }

    protected fun increaseTotalReadBytes(delta: Long) {
        totalReadBytes += delta
    }

    @Throws(ParseException::class)
    private fun parseAerospikeKeyFields(numFields: Short): Key {
        // Defaults that reach the Key when the matching field is absent: empty namespace, null
        // set, empty digest, null user key and LUT.
        var namespace = ""
        var setName: String? = null
        var digest = ByteArray(0)
        var userKey: Value? = null
        var lut: Long? = null
        var nullUserKey = false
        var wrongUserKeyType: Byte? = null
        
        for (i in 0 until numFields) {
            // The size counts the type byte, hence the decrement below; for example, a namespace
            // field of size 5 leaves 4 string bytes.
            var fieldSize = readInt()
            val fieldTypeByte = readByte()
            val fieldType = FieldType.fromByte(fieldTypeByte)

            fieldSize -= 1 // subtract 1 for field type
            when (fieldType) {
                FieldType.NAMESPACE -> {
                    namespace = readString(fieldSize)
                }

                FieldType.SET -> {
                    // A set field with no payload means no set name.
                    setName = if (fieldSize == 0) null else readString(fieldSize)
                }

                FieldType.KEY -> {
                    val particleTypeByte = readByte()

                    fieldSize -= 1 // subtract 1 for particle type
                    when (ParticleType.fromByte(particleTypeByte)) {
                        ParticleType.BLOB, ParticleType.DOUBLE, ParticleType.INTEGER, ParticleType.STRING -> {
                            userKey = parseUserKey(particleTypeByte, fieldSize)
                        }
                        ParticleType.NULL -> {
                            skipBytes(fieldSize.toLong())
                            nullUserKey = true
                            // Skips the rest of this iteration; a NULL user key only triggers the
                            // warning after the loop.
                            continue
                        }
                        else -> {
                            skipBytes(fieldSize.toLong())
                            // The failure is deferred until every field is consumed, so the error
                            // can report namespace, set and digest even when they come later.
                            wrongUserKeyType = particleTypeByte
                        }
                    }

                }

                FieldType.DIGEST_RIPE -> {
                    digest = copyBytes(fieldSize)
                }
                
                FieldType.LUT -> {
                    // only the low 40 bits hold the last update time, relative to the citrusleaf epoch
                    val lutOffset = readLong() and 0xffffffffffL
                    // Example: a raw value of 0x05000000000003E8 is masked to 0x3E8 = 1000, so lut
                    // is the epoch plus 1000 ms. Eight bytes are consumed either way.
                    lut = lutOffset + CITRUSLEAF_EPOCH_MS
                } 
                
                else -> {
                    logger.debug { "skipping field of type ${fieldTypeByte.toUByte()}, size $fieldSize" }
                    skipBytes(fieldSize.toLong())
                }
            }
        }
        
        // A NULL user key is only logged, and the Key is still built with whatever userKey holds.
        if (nullUserKey) {
            val digestB64 = Base64.getEncoder().encodeToString(digest)
            logger.warn { "invalid particle type ${ParticleType.NULL.value} (NULL) for user key in namespace $namespace and set $setName, digest=$digestB64" }
        }

        // An unsupported user key type aborts parsing, and the digest is Base64 encoded only so it
        // can go in the message.
        if (wrongUserKeyType != null) {
            val digestB64 = Base64.getEncoder().encodeToString(digest)
            val message = "unsupported particle type $wrongUserKeyType for user key in namespace $namespace and set $setName, digest=$digestB64"
            logger.error {message}
            throw ParseException(message)
        }
        val key = Key(namespace, setName, digest, userKey, lut)
        
        logger.trace("parsed message fields: key={}", key)
        metadataLogger.trace("parsed message fields: key={}", key)
        return key
    }

    @Throws(ParseException::class)
    private fun parseUserKey(particleTypeByte: Byte, fieldSize: Int): Value {
        val particleType = ParticleType.fromByte(particleTypeByte)
        return when (particleType) {
            // DOUBLE and INTEGER read eight bytes through the number readers without using
            // fieldSize, while BLOB and STRING consume exactly fieldSize bytes.
            ParticleType.BLOB -> Value.from(copyBytes(fieldSize))
            ParticleType.DOUBLE -> Value.from(readDouble())
            ParticleType.INTEGER -> Value.from(readLong())
            ParticleType.STRING -> Value.from(readString(fieldSize))
            else -> throw ParseException("unsupported particle type $particleTypeByte for user key")
        }
    }
    
    private fun copyBytes(numBytes: Int): ByteArray {
        val buffer = readBytesToBuffer(numBytes)
        if (!buffer.hasArray()) {
            throw RuntimeException("buffer returned by readBytesToBuffer() is expected to be backed by an array - this is bug!")
        }

        // Returns the whole backing array, which is exactly numBytes long because
        // readBytesToBuffer allocated that size.
        return buffer.array()
    }
    
    private fun initBuffers() {
        // Reads from the current inputStream, which may be inflating. position is reset to 0 while
        // buffer still has size 0, so the first read fetches a chunk.
        inputBuffers = InputStreamBufferInput(inputStream, bufferSize)
        position = 0
    }
}
