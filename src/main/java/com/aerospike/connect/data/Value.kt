/*
 * Wraps a user key value; the from overloads accept only the four wire types, though the
 * constructor takes Any.
 */
package com.aerospike.connect.data

/**
 * A user key's value: a ByteArray, Double, Long or String.
 */
data class Value(val value: Any) {
    companion object {
        fun from(value: ByteArray) = Value(value)
        fun from(value: Double) = Value(value)
        fun from(value: Long) = Value(value)
        fun from(value: String) = Value(value)
    }
}
