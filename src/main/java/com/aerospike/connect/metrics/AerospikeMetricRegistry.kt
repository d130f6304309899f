package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import jakarta.inject.Inject
import jakarta.inject.Singleton

/**
 * The registry whose metrics Ticker reports, each at its own level.
 */
@Singleton
open class AerospikeMetricRegistry @Inject constructor() : MetricRegistry()
