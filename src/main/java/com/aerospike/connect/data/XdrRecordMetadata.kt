package com.aerospike.connect.data

import com.aerospike.connect.outbound.parser.Header

/**
 * What a change message says of its record, up to and including the key.
 */
data class XdrRecordMetadata(
    val payloadSize: Long,
    val header: Header,
    val key: Key
)
