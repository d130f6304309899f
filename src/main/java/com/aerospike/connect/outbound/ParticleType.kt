/*
 * Maps the type byte before a user key's value to the way that value is decoded; bytes outside 0
 * to 4 give null.
 */
package com.aerospike.connect.outbound

/**
 * The type of a value on the wire, by its type byte.
 */
enum class ParticleType(val value: Byte) {
    NULL(0),
    INTEGER(1),
    DOUBLE(2),
    STRING(3),
    BLOB(4);

    companion object {
        /**
         * Null for a type byte that is not listed here.
         */
        fun fromByte(value: Byte): ParticleType? = entries.find { it.value == value }
    }
}
