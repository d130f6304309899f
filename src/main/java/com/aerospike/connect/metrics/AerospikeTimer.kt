/*
 * A Dropwizard timer, which records durations and call rates, plus a reporting level and ticker
 * priority.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Timer

class AerospikeTimer(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority
) : Timer(), AerospikeMetric
