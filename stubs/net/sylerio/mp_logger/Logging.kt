/*
 * Replacement for the mp_logger logging library (not served by any registry): messages go to
 * java.util.logging under the tag's name.
 */
package net.sylerio.mp_logger

import java.util.logging.Level
import java.util.logging.Logger

interface Loggable {
    val logTag: String
}

open class LogTag(override val logTag: String) : Loggable

private fun Loggable.log(level: Level, text: () -> String) = Logger.getLogger(logTag).log(level, text)

fun Loggable.info(text: String) = log(Level.INFO) { text }
fun Loggable.info(text: () -> String) = log(Level.INFO, text)
fun Loggable.warning(text: String) = log(Level.WARNING) { text }
fun Loggable.warning(text: () -> String) = log(Level.WARNING, text)
fun Loggable.error(text: () -> String) = log(Level.SEVERE, text)
fun Loggable.exception(text: () -> String) = log(Level.SEVERE, text)
