/*
 * Holds one shared log4j logger, named edf, reached as Holder.log.
 */
package edf.Utilities

import org.apache.logging.log4j.{LogManager, Logger}

object Holder {
  val log: Logger = LogManager.getLogger("edf")
}
