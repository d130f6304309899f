/*
 * Captures what the Ticker logs to metrics-ticker through a list appender and checks the lines as
 * "LEVEL message". Each test registers metrics, and then tick runs a Ticker with interval 1 until
 * the expected lines arrive. The expected order puts metrics that are not Aerospike metrics first.
 * Groups follow, compared ignoring case, with priority and then name deciding within a group. Each
 * line is logged at its metric's own level.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class TickerTest {
  /**
   * JUnit makes a new instance for each test, so each test starts with empty registries.
   */
  private val registry = AerospikeMetricRegistry()
  private val errorRegistry = ErrorRegistry()
  /**
   * The cast to Logback's Logger is what allows setting its level and attaching the appender.
   */
  private val logger = LoggerFactory.getLogger("metrics-ticker") as Logger
  private val appender = ListAppender<ILoggingEvent>()

  @BeforeEach
  fun attach() {
    // DEBUG lets debug metrics through and drops TRACE ones.
    logger.level = Level.DEBUG
    appender.start()
    logger.addAppender(appender)
  }

  @AfterEach
  fun detach() {
    logger.detachAppender(appender)
  }

  /**
   * Runs a Ticker until it has logged count lines, and returns them as "LEVEL message".
   */
  private fun tick(count: Int): List<String> {
    val ticker = Ticker(registry, errorRegistry, 1)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    // Polls every 20 ms for up to five seconds; a missing line then shows up as a short list
    // rather than a hang.
    while (appender.list.size < count && System.nanoTime() < deadline) {
      Thread.sleep(20)
    }
    ticker.stop()
    // take keeps only the first count lines and drops any from a later tick.
    return appender.list.take(count).map { "${it.level} ${it.formattedMessage}" }
  }

  @Test
  fun reportsGroupedAndSortedAtEachLevel() {
    // B and b sort as one group, so b.x, b.y and b.z are ordered by priority and then by name.
    registry.register("b.z", AerospikeCounter(Level.DEBUG, TickerPriority("B", 2)))
    registry.register("b.y", AerospikeCounter(Level.WARN, TickerPriority("b", 2)))
    registry.register("b.x", AerospikeCounter(Level.ERROR, TickerPriority("b", 1)))
    registry.register("a.w", AerospikeCounter(Level.INFO, TickerPriority("a", 9)))
    // TRACE is below the logger's DEBUG level and OFF logs nothing, so neither of these appears.
    registry.register("a.trace", AerospikeCounter(Level.TRACE, TickerPriority("a", 0)))
    registry.register("a.off", AerospikeCounter(Level.OFF, TickerPriority("a", 0)))
    // A plain Dropwizard counter, reported at INFO ahead of every grouped metric.
    registry.counter("plain").inc()

    assertEquals(
      listOf(
        "INFO plain: count=1",
        "INFO a.w: count=0",
        "ERROR b.x: count=0",
        "WARN b.y: count=0",
        "DEBUG b.z: count=0"
      ),
      tick(5)
    )
  }

  @Test
  fun reportsEachMetricType() {
    val priority = TickerPriority("", 0)
    // 2,500,000 ns is 2.5 ms, the value that every duration statistic shows below.
    registry.register("t", AerospikeTimer(Level.INFO, priority)).update(2_500_000, TimeUnit.NANOSECONDS)
    registry.register("m", AerospikeMeter(Level.INFO, priority)).mark(3)
    registry.register("h", AerospikeHistogram(Level.INFO, priority)).update(7)
    registry.register("c", AerospikeCounter(Level.INFO, priority)).inc(4)
    registry.register("g", AerospikeGauge(Level.INFO, priority) { 5 })

    // Eight lines: one each for the counter, gauge and histogram, two for the meter and three for
    // the timer.
    val lines = tick(8)
    assertEquals("INFO c: count=4", lines[0])
    assertEquals("INFO g: value=5", lines[1])
    assertEquals(
      "INFO h: count=1, min=7, max=7, mean=7.0, stddev=0.0, median=7.0, p75=7.0, p95=7.0, p98=7.0, p99=7.0, p999=7.0",
      lines[2]
    )
    assertEquals("INFO m: count=3", lines[3])
    // Rates depend on elapsed time, so only the prefix is checked.
    assertTrue(lines[4].startsWith("INFO m: rate(per second) mean="), lines[4])
    assertEquals("INFO t: count=1", lines[5])
    assertTrue(lines[6].startsWith("INFO t: rate(per second) mean="), lines[6])
    assertEquals(
      "INFO t: duration(ms) min=2.5, max=2.5, mean=2.5, stddev=0.0, median=2.5, p75=2.5, p95=2.5, p98=2.5, p99=2.5, p999=2.5",
      lines[7]
    )
  }

  @Test
  fun reportsErrorRegistryAtErrorLevel() {
    // Registered at DEBUG yet logged at ERROR, because the error registry overrides the metric's
    // level.
    errorRegistry.register("failures", AerospikeCounter(Level.DEBUG, TickerPriority("errors", 0))).inc()

    assertEquals(listOf("ERROR failures: count=1"), tick(1))
  }

  @Test
  fun stopEndsReportingAndItsThread() {
    registry.counter("plain")
    // Records the threads that exist before the Ticker, to find any it leaves running.
    val before = Thread.getAllStackTraces().keys
    Ticker(registry, errorRegistry, 1).stop()
    // Gives a tick that outlived stop time to log a line.
    Thread.sleep(1500)

    assertEquals(0, appender.list.size)
    // No new non-daemon thread may remain, since one would keep the JVM from exiting.
    assertEquals(emptyList<Thread>(), Thread.getAllStackTraces().keys.filter { !it.isDaemon } - before)
  }
}
