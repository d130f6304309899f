/*
 * Writes metric lines at error level and passes the arguments as SLF4J placeholders, so the format
 * is filled in only when error is on.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

internal class ErrorLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
    logger.error(format, *arguments)
  }

  /**
   * Ticker checks this before formatting, so metrics are skipped when error is disabled.
   */
  override fun isEnabled() = logger.isErrorEnabled
}
