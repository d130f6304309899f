/*
 * Writes metric lines to the wrapped logger at trace level and reports whether trace is enabled.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

internal class TraceLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
    logger.trace(format, *arguments)
  }

  override fun isEnabled() = logger.isTraceEnabled
}
