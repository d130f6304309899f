/*
 * Periodically writes every metric of the main registry and of the error registry to one shared
 * logger. A ticker channel drives a loop on a one-thread dispatcher. On each tick it collects
 * gauges, counters, histograms, meters and timers, buckets them by lowercased group, sorts the
 * buckets and their entries, and formats each metric by its type. The level of each line comes
 * from the metric's own log level, or is error level for the error registry. Building the
 * singleton starts the loop, and stop ends it.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.aerospike.connect.logging.KotlinLogging
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.Timer
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Ticks at the configured interval and reports the registered metrics, grouped and sorted, at each
 * metric's log level. Also reports the metrics of the error registry at error level.
 */
@Singleton
class Ticker @Inject constructor(
  private val metricRegistry: AerospikeMetricRegistry,
  private val errorRegistry: ErrorRegistry,
  @Named("com.aerospike.connect.metrics.inject.TickerInterval")
  private val tickerIntervalSeconds: Int
) {
  /**
   * A single thread means no two report passes ever run at the same time.
   */
  private val executor = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
  /**
   * SupervisorJob keeps a failure of the launched coroutine from cancelling the whole scope.
   */
  private val coroutineScope = CoroutineScope(executor + SupervisorJob())
  /**
   * Converts seconds to milliseconds, so 10 gives a tick every 10000 ms; by default the first tick
   * also arrives only after one full interval.
   */
  private val tickerChannel = ticker((tickerIntervalSeconds * 1000).toLong())

  init {
    // The cancellation thrown once stop cancels the channel is swallowed, while any other
    // exception is logged and ends the loop for good.
    coroutineScope.launch {
      try {
        report()
      } catch (e: CancellationException) {
        // Ignored.
      } catch (e: Exception) {
        log.error(e) { }
      }
    }
  }

  /**
   * Cancels the tick channel and shuts the single-thread executor down, so its thread ends.
   */
  fun stop() {
    // Cancelling the channel makes the for loop in report throw, which ends reporting.
    tickerChannel.cancel()
    executor.close()
  }

  private suspend fun report() {
    for (tick in tickerChannel) {
      // Metrics that aren't AerospikeMetric are logged at info, and any level not matched below
      // also falls back to info.
      reportMetrics(metricRegistry) { metric ->
        when (if (metric is AerospikeMetric) metric.logLevel else Level.INFO) {
          Level.TRACE -> traceLogger
          Level.DEBUG -> debugLogger
          Level.WARN -> warnLogger
          Level.ERROR -> errorLogger
          Level.OFF -> offLogger
          else -> infoLogger
        }
      }

      // Metrics of the error registry always go to the error logger, whatever level they carry
      // themselves.
      errorRegistry.report { registry: AerospikeMetricRegistry ->
        reportMetrics(registry) { errorLogger }
      }
    }
  }

  private fun reportMetrics(
    registry: AerospikeMetricRegistry,
    getLogger: (Metric) -> LoggerProxy
  ) {
    // Keys are lowercased group names, and each value gathers name/metric pairs from all five
    // metric kinds.
    val groupSortedMetrics: MutableMap<String, MutableList<Pair<String, Metric>>> = mutableMapOf()
    putMetrics(registry.gauges, groupSortedMetrics)
    putMetrics(registry.counters, groupSortedMetrics)
    putMetrics(registry.histograms, groupSortedMetrics)
    putMetrics(registry.meters, groupSortedMetrics)
    putMetrics(registry.timers, groupSortedMetrics)

    // Groups print in natural string order, so the default empty group comes first; within a
    // group, priority 1 sorts before 2 because 1 - 2 = -1, and equal priorities fall back to name
    // order.
    groupSortedMetrics.toSortedMap().forEach { (_, metrics) ->
      metrics.sortWith { (name1, metric1), (name2, metric2) ->
        val priorityResult = TickerPriority.toTickerPriority(metric1).priority -
          TickerPriority.toTickerPriority(metric2).priority
        if (priorityResult != 0) priorityResult else name1.compareTo(name2)
      }

      metrics.forEach { (name, metric) ->
        val logger = getLogger(metric)
        // Checking first avoids taking snapshots or reading gauges for a disabled level; a metric
        // of any other type matches no branch and is skipped.
        if (logger.isEnabled()) {
          when (metric) {
            is Timer -> logTimer(name, metric, logger)
            is Meter -> logMeter(name, metric, logger)
            is Histogram -> logHistogram(name, metric, logger)
            is Counter -> logCounter(name, metric, logger)
            is Gauge<*> -> logGauge(name, metric, logger)
          }
        }
      }
    }
  }

  private fun putMetrics(
    metrics: Map<String, Metric>,
    aggregate: MutableMap<String, MutableList<Pair<String, Metric>>>
  ) {
    metrics.forEach { (name, metric) ->
      val priority = TickerPriority.toTickerPriority(metric)
      // merge stores the one-element list for a new group or appends it to the existing list, so
      // each group owns one list that is later sorted in place.
      aggregate.merge(
        priority.group.lowercase(),
        mutableListOf(Pair(name, metric))
      ) { old, new ->
        old.addAll(new)
        old
      }
    }
  }

  private fun logTimer(name: String, timer: Timer, logger: LoggerProxy) {
    // A single snapshot keeps all the duration statistics of this timer from the same sample.
    val snapshot = timer.snapshot
    logger.log(
      "{}: count={}", name, timer.count
    )
    // Rates are already per second and rateFactor is 1, so they print unchanged.
    logger.log(
      "{}: rate(per second) mean={}, m1={}, m5={}, m15={}", name,
      convertRate(timer.meanRate),
      convertRate(timer.oneMinuteRate),
      convertRate(timer.fiveMinuteRate),
      convertRate(timer.fifteenMinuteRate)
    )
    // Snapshot values are nanoseconds; convertDuration divides by 1,000,000, so 2,500,000 prints
    // as 2.5 ms.
    logger.log(
      "{}: duration(ms) min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, "
        + "p99={}, p999={}",
      name,
      convertDuration(snapshot.min.toDouble()),
      convertDuration(snapshot.max.toDouble()),
      convertDuration(snapshot.mean),
      convertDuration(snapshot.stdDev),
      convertDuration(snapshot.median),
      convertDuration(snapshot.get75thPercentile()),
      convertDuration(snapshot.get95thPercentile()),
      convertDuration(snapshot.get98thPercentile()),
      convertDuration(snapshot.get99thPercentile()),
      convertDuration(snapshot.get999thPercentile())
    )
  }

  private fun logMeter(name: String, meter: Meter, logger: LoggerProxy) {
    logger.log(
      "{}: count={}", name, meter.count
    )
    logger.log(
      "{}: rate(per second) mean={}, m1={}, m5={}, m15={}", name,
      convertRate(meter.meanRate),
      convertRate(meter.oneMinuteRate),
      convertRate(meter.fiveMinuteRate),
      convertRate(meter.fifteenMinuteRate)
    )
  }

  private fun logHistogram(name: String, histogram: Histogram, logger: LoggerProxy) {
    val snapshot = histogram.snapshot
    // Unlike timer durations, histogram values are printed raw, with no unit conversion.
    logger.log(
      "{}: count={}, min={}, max={}, mean={}, stddev={}, median={}, p75={}, p95={}, p98={}, "
        + "p99={}, p999={}",
      name, histogram.count, snapshot.min, snapshot.max, snapshot.mean,
      snapshot.stdDev, snapshot.median, snapshot.get75thPercentile(),
      snapshot.get95thPercentile(), snapshot.get98thPercentile(),
      snapshot.get99thPercentile(), snapshot.get999thPercentile()
    )
  }

  private fun logCounter(name: String, counter: Counter, logger: LoggerProxy) {
    logger.log(
      "{}: count={}", name, counter.count
    )
  }

  private fun logGauge(name: String, gauge: Gauge<*>, logger: LoggerProxy) {
    logger.log(
      "{}: value={}", name, gauge.value
    )
  }

  private fun convertDuration(duration: Double): Double {
    return duration / durationFactor
  }

  private fun convertRate(rate: Double): Double {
    return rate * rateFactor
  }

  companion object {
    /**
     * Every proxy wraps this one logger, so the metrics-ticker logger name controls all report
     * levels.
     */
    val log = KotlinLogging.logger("metrics-ticker")

    private val traceLogger = TraceLoggerProxy(log)
    private val debugLogger = DebugLoggerProxy(log)
    private val infoLogger = InfoLoggerProxy(log)
    private val warnLogger = WarnLoggerProxy(log)
    private val errorLogger = ErrorLoggerProxy(log)
    private val offLogger = OffLoggerProxy(log)

    private val rateUnit = TimeUnit.SECONDS
    private val durationUnit = TimeUnit.MILLISECONDS
    /**
     * SECONDS.toSeconds(1) is 1 and MILLISECONDS.toNanos(1) is 1,000,000.
     */
    private val rateFactor = rateUnit.toSeconds(1)
    private val durationFactor = durationUnit.toNanos(1)
  }
}
