/*
 * A Dropwizard counter that also carries its reporting level and ticker priority.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter

class AerospikeCounter(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority
) : Counter(), AerospikeMetric
