/*
 * Gives each Aerospike metric type, beside its Dropwizard data, the level and priority used when
 * reporting it.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Metric

/**
 * A metric that Ticker reports at its own level, in its group and at its priority.
 */
interface AerospikeMetric : Metric {
  val logLevel: Level
  val tickerPriority: TickerPriority
}
