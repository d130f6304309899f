package com.aerospike.connect.metrics

import com.codahale.metrics.Metric

/**
 * Ticker metrics are reported in ascending order based on group, then priority, then alphabetically
 * within a priority group.
 */
data class TickerPriority(
  val group: String,
  val priority: Int
) {
  companion object {
    /**
     * Every metric that is not an AerospikeMetric gets this, so they all share one group at
     * priority 0.
     */
    val DEFAULT = TickerPriority("", 0)

    fun toTickerPriority(metric: Metric): TickerPriority {
      return if (metric is AerospikeMetric) metric.tickerPriority else DEFAULT
    }
  }
}
