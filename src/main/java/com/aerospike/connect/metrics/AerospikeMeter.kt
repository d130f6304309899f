/*
 * A Dropwizard meter, which counts marks and their rates, plus a reporting level and ticker
 * priority.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Meter

class AerospikeMeter(
  override val logLevel: Level,
  override val tickerPriority: TickerPriority
) : Meter(), AerospikeMetric
