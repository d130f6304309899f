/*
 * Re-exports the kotlin-logging factory and logger type under this package's names.
 */
package com.aerospike.connect.logging

/**
 * The project logs through kotlin-logging, whose KLogger is an SLF4J Logger.
 */
typealias KotlinLogging = mu.KotlinLogging
typealias KLogger = mu.KLogger
