/*
 * Both members ignore the wrapped logger.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

/**
 * For metrics at level OFF: logs nothing.
 */
internal class OffLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
  }

  /**
   * Always false, so a caller that checks isEnabled first never formats an OFF metric.
   */
  override fun isEnabled() = false
}
