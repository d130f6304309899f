/*
 * Writes metric lines at info level and passes the arguments as SLF4J placeholders, so the format
 * is filled in only when info is on.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

internal class InfoLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
    logger.info(format, *arguments)
  }

  /**
   * Ticker checks this before formatting, so metrics are skipped when info is disabled.
   */
  override fun isEnabled() = logger.isInfoEnabled
}
