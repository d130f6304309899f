/*
 * A separate registry for error metrics; report hands the registry itself to the given reporter,
 * synchronously on the caller's thread.
 */
package com.aerospike.connect.metrics

import jakarta.inject.Inject
import jakarta.inject.Singleton

/**
 * The registry of error metrics, which Ticker reports at error level.
 */
@Singleton
class ErrorRegistry @Inject constructor() : AerospikeMetricRegistry() {
  fun report(reporter: (AerospikeMetricRegistry) -> Unit) {
    reporter(this)
  }
}
