/*
 * Subclasses ParseException, so catching ParseException also catches truncated input; the two-Int
 * form reports expected against received byte counts.
 */
package com.aerospike.connect.outbound.parser

/**
 * The input ended before the message did.
 */
class InsufficientBufferException(message: String) : ParseException(message) {
    constructor() : this("input ended before the message did")
    constructor(expected: Int, received: Int) : this("expected $expected bytes, received $received")
}
