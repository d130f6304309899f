/*
 * A gauge with a reporting level and priority whose value comes from a supplied function.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Gauge

/**
 * Reports what readValue returns at each tick.
 */
class AerospikeGauge<T>(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority,
  private val readValue: () -> T
) : Gauge<T>, AerospikeMetric {
  /**
   * Nothing is cached: every read runs readValue again.
   */
  override fun getValue(): T = readValue()
}
