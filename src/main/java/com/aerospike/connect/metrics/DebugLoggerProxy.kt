/*
 * Writes metric lines at debug level and passes the arguments as SLF4J placeholders, so the format
 * is filled in only when debug is on.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

internal class DebugLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
    logger.debug(format, *arguments)
  }

  /**
   * Ticker checks this before formatting, so metrics are skipped when debug is disabled.
   */
  override fun isEnabled() = logger.isDebugEnabled
}
