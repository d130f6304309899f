/*
 * Each subclass binds one log level; isEnabled lets callers skip building arguments for a level
 * that is off.
 */
package com.aerospike.connect.metrics

import com.aerospike.connect.logging.KLogger

/**
 * Logs a metric's lines at one level.
 */
internal abstract class LoggerProxy(protected val logger: KLogger) {
  abstract fun log(format: String, vararg arguments: Any)

  abstract fun isEnabled(): Boolean
}
