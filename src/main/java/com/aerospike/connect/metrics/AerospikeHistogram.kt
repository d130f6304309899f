/*
 * A histogram with a reporting level and priority; its exponentially decaying reservoir weights
 * recent samples over older ones.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Histogram

class AerospikeHistogram(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority
) : Histogram(ExponentiallyDecayingReservoir()), AerospikeMetric
