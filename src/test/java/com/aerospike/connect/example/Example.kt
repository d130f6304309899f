/*
 * Uses one Guice injector for the Ticker and both registries, so the @Singleton registries it
 * hands out are the ones shared with the Ticker it builds.
 */
package com.aerospike.connect.example

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeCounter
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.metrics.TickerPriority
import com.aerospike.connect.outbound.parser.RecordMetadataParser
import com.google.inject.Guice
import com.google.inject.Module
import com.google.inject.name.Names
import java.io.File

/**
 * Does a caller's part: parses each message file named on the command line, counts what parsed and
 * what failed, and lets the Ticker report both counts once.
 */
fun main(args: Array<String>) {
    // Binds 1 to the constant named TickerInterval, the same interval that TickerTest passes
    // straight to Ticker's constructor.
    val injector = Guice.createInjector(Module { binder ->
        binder.bindConstant().annotatedWith(Names.named("com.aerospike.connect.metrics.inject.TickerInterval")).to(1)
    })
    // Getting the Ticker constructs it, and construction starts reporting, as TickerTest relies
    // on.
    val ticker = injector.getInstance(Ticker::class.java)
    // register returns the counter it was given, so parsed is the very instance that the registry
    // reports.
    val parsed = injector.getInstance(AerospikeMetricRegistry::class.java)
        .register("example.parsed", AerospikeCounter(Level.INFO, TickerPriority("example", 1)))
    // Failures go to the error registry, whose metrics TickerTest shows logged at error level.
    val failed = injector.getInstance(ErrorRegistry::class.java)
        .register("example.failed", AerospikeCounter(Level.ERROR, TickerPriority("example", 1)))

    for (file in args) {
        try {
            val metadata = File(file).inputStream().use { RecordMetadataParser(it).parseXdrRecordMetadata() }
            val key = metadata.key
            // This is plain let, not ?.let, so a missing user key reaches the lambda as null and
            // prints as null; byte-array keys print as hex because an array's toString shows no
            // content.
            val userKey = key.userKey?.value.let { if (it is ByteArray) hex(it) else it }
            println("$file: payloadSize=${metadata.payloadSize}, ${metadata.header}, namespace=${key.namespace}, "
                + "set=${key.setName}, digest=${hex(key.digest)}, userKey=$userKey, lut=${key.lut}")
            parsed.inc()
        } catch (e: Exception) {
            println("$file: ${e.message}")
            failed.inc()
        }
    }

    // Stopping at once could end the Ticker before its first report; stopEndsReportingAndItsThread
    // sees no line in that case.
    Thread.sleep(1500)
    ticker.stop()
}

/**
 * Two lowercase hex digits per byte; a negative byte prints unsigned, so -1 gives ff.
 */
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
