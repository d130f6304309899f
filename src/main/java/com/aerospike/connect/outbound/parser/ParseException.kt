package com.aerospike.connect.outbound.parser

/**
 * A message that cannot be parsed.
 */
open class ParseException(message: String) : Exception(message)
