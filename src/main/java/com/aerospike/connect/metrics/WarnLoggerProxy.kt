/*
 * Writes metric lines to the wrapped logger at warn level and reports whether warn is enabled.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

internal class WarnLoggerProxy(logger: KLogger) : LoggerProxy(logger) {
  override fun log(format: String, vararg arguments: Any) {
    logger.warn(format, *arguments)
  }

  override fun isEnabled() = logger.isWarnEnabled
}
