/*
 * Maps a field's type byte to the fields the parser keeps; the values skip 3 and 5 to 13, and
 * those bytes map to null.
 */
package com.aerospike.connect.outbound.parser

/**
 * The type of a message field, by its type byte.
 */
enum class FieldType(val value: Byte) {
    NAMESPACE(0),
    SET(1),
    KEY(2),
    DIGEST_RIPE(4),
    LUT(14);

    companion object {
        /**
         * Null for a type byte that is not listed here, so the field is skipped.
         */
        fun fromByte(value: Byte): FieldType? = entries.find { it.value == value }
    }
}
