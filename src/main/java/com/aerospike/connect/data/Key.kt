package com.aerospike.connect.data

/**
 * The key of a record: its namespace, set, digest, user key and last update time in ms since
 * 1970, each as far as the message holds it.
 */
data class Key(
    val namespace: String,
    val setName: String?,
    val digest: ByteArray,
    val userKey: Value?,
    val lut: Long?
)
