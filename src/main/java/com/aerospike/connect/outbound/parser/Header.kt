package com.aerospike.connect.outbound.parser

/**
 * The message header fields that are kept; the others are skipped while parsing.
 */
data class Header(
    val infoAttr2: Byte,
    val infoAttr3: Byte,
    val generation: Int,
    val timeToLive: Int,
    val numberOfFields: Short,
    val numberOfOperations: Short
)
