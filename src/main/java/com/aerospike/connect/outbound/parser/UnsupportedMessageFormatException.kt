package com.aerospike.connect.outbound.parser

/**
 * A message of a version, type or format that the parser does not read.
 */
class UnsupportedMessageFormatException(message: String) : ParseException(message)
