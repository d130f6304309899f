package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Gauge

/**
 * Reports what getValue returns at each tick.
 */
class AerospikeGauge<T>(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority,
  private val getValue: () -> T
) : Gauge<T>, AerospikeMetric {
  override fun getValue(): T = getValue.invoke()
}
