/*
 * Routes log messages either to Logcat or to one dated text file per day under the app's private
 * files directory, never both; init makes that choice once. Every public level method (d, i, w, e,
 * v) drops its message until init has set logDir. After that it hands the message to
 * logLongMessage for Logcat and to logToFile, which returns early when file logging is off. init
 * also deletes day files older than the retention window, so pruning happens only when init runs.
 * All state lives in the singleton's mutable fields, which every caller shares.
 */
package ai.fennorel.guardian.sdk.domain

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Logger utility singleton for logging messages and errors.
 * Supports different log levels (debug, info, warning, error) and verbose mode.
 */
object Logger {
    // File logging configuration
    private var logDir: File? = null
    private const val LOG_FILE_PREFIX = "log_"
    private const val LOG_FILE_EXTENSION = ".txt"
    /**
     * cleanOldLogs deletes a file when the date in its name falls before now minus this many days.
     */
    private const val LOG_RETENTION_DAYS = 7 // Keep logs for 7 days
    /**
     * init overwrites both flags. Before init no message gets past the logDir check, so these
     * defaults never take effect on their own.
     */
    private var isFileLoggingEnabled = true // Enable/disable file logging
    private var isLogcatEnabled = true // Enable/disable Logcat output

    private const val DEFAULT_TAG = "Logger"

    /**
     * Initialize the logger with a context.
     * Call this method before using the logger to set up file logging.
     */
    fun init(context: Context, isDebug: Boolean) {
        // Create logs directory in app's private storage
        logDir = File(context.filesDir, "logs")
        logDir?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        // Clean old logs
        cleanOldLogs()

        // isDebug true gives Logcat output only; false gives file output only, because the next
        // line sets the file flag to the inverse.
        isLogcatEnabled = isDebug

        // File logging is used only when Logcat output is off
        isFileLoggingEnabled = !isLogcatEnabled
    }

    /**
     * Log a debug message.
     */
    fun d(message: String, tag: String = DEFAULT_TAG): Logger {
        val formattedMessage = formatMessage(message)

        // Check if logger is initialized
        if (logDir == null) {
            // Messages logged before init are discarded, not buffered for later.
            return this
        }

        if (isLogcatEnabled) {
            logLongMessage(tag, formattedMessage, "DEBUG")
        }
        // logToFile decides for itself whether to write, so this call is made whatever the Logcat
        // flag is.
        logToFile("DEBUG", tag, message)
        return this
    }

    /**
     * Log an info message.
     */
    fun i(message: String, tag: String = DEFAULT_TAG): Logger {
        val formattedMessage = formatMessage(message)

        // Check if logger is initialized
        if (logDir == null) {
            return this
        }

        if (isLogcatEnabled) {
            logLongMessage(tag, formattedMessage, "INFO")
        }
        logToFile("INFO", tag, message)
        return this
    }

    /**
     * Log a warning message.
     */
    fun w(message: String, tag: String = DEFAULT_TAG): Logger {
        val formattedMessage = formatMessage(message)

        // Check if logger is initialized
        if (logDir == null) {
            return this
        }

        if (isLogcatEnabled) {
            logLongMessage(tag, formattedMessage, "WARN")
        }
        logToFile("WARN", tag, message)
        return this
    }

    /**
     * Log an error message.
     */
    fun e(throwable: Throwable? = null, message: String = "", tag: String = DEFAULT_TAG): Logger {
        var errorMessage = message
        if (throwable != null) {
            // The throwable's stack trace is appended after a newline. With a null throwable only
            // the message text is used, and that text defaults to empty.
            errorMessage += "\n" + Log.getStackTraceString(throwable)
        }

        val formattedMessage = formatMessage(errorMessage)

        // Check if logger is initialized
        if (logDir == null) {
            return this
        }

        if (isLogcatEnabled) {
            logLongMessage(tag, formattedMessage, "ERROR")
        }
        logToFile("ERROR", tag, errorMessage)
        return this
    }

    /**
     * Log an error message without a throwable.
     */
    fun e(message: String, tag: String = DEFAULT_TAG): Logger = e(null, message, tag)

    /**
     * Chained after a level call, whose line is already written under the tag that call was
     * given; it returns the logger for further chaining.
     */
    fun withTag(tag: String): Logger = this

    /**
     * Chained after a level call: logs the throwable's stack trace as an error line.
     */
    fun withThrowable(throwable: Throwable): Logger = e(throwable)

    /**
     * Log a verbose message.
     */
    fun v(message: String, tag: String = DEFAULT_TAG): Logger {
        val formattedMessage = formatMessage(message)

        // Check if logger is initialized
        if (logDir == null) {
            return this
        }

        if (isLogcatEnabled) {
            logLongMessage(tag, formattedMessage, "VERBOSE")
        }
        logToFile("VERBOSE", tag, message)
        return this
    }

    /**
     * Format the log message; currently returns it unchanged.
     */
    private fun formatMessage(message: String): String {
        return message
    }

    /**
     * Log a long message by splitting it into chunks of 4000 characters.
     * This avoids the issue where Android truncates logcat logs over ~4000 characters.
     */
    private fun logLongMessage(tag: String, message: String, level: String) {
        // Example: a 9000-character message is sent as three calls covering 0-4000, 4000-8000 and
        // 8000-9000. An empty message sends nothing, because the loop never runs.
        val maxLength = 4000 // Android's log message limit is around 4000 characters
        var i = 0

        while (i < message.length) {
            val end = Math.min(i + maxLength, message.length)
            // A level string outside the five listed matches no branch, so the chunk is not
            // logged.
            val chunk = message.substring(i, end)

            // Log the chunk with the specified level
            when (level) {
                "VERBOSE" -> Log.v(tag, chunk)
                "DEBUG" -> Log.d(tag, chunk)
                "INFO" -> Log.i(tag, chunk)
                "WARN" -> Log.w(tag, chunk)
                "ERROR" -> Log.e(tag, chunk)
            }

            i = end
        }
    }

    /**
     * Write log message to a file.
     */
    private fun logToFile(level: String, tag: String, message: String) {
        if (!isFileLoggingEnabled || logDir == null) return

        val currentDate = getCurrentDate()
        // The date in the file name is the device's current local date, so writes move to a new
        // file after local midnight. cleanOldLogs depends on this log_yyyy-MM-dd.txt name shape.
        val logFile = File(logDir, LOG_FILE_PREFIX + currentDate + LOG_FILE_EXTENSION)

        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val logMessage = "$timeStamp [$level/$tag]: $message\n"

        try {
            // The file is opened in append mode and closed again on every call, so each line
            // reaches disk at once, at the cost of one open per message.
            FileWriter(logFile, true).use { writer ->
                writer.append(logMessage)
                writer.flush()
            }
        } catch (e: IOException) {
            // A write failure is reported to Logcat even when Logcat output is disabled, and the
            // message itself is lost.
            Log.e(DEFAULT_TAG, "Failed to write log to file", e)
        }
    }

    /**
     * Get current date as string in format yyyy-MM-dd.
     */
    private fun getCurrentDate(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * Delete log files older than LOG_RETENTION_DAYS.
     */
    private fun cleanOldLogs() {
        val logDirectory = logDir ?: return

        val files = logDirectory.listFiles() ?: return

        val calendar = Calendar.getInstance()
        // Example: a file named for seven days ago parses to that day's midnight, which is earlier
        // than the cutoff (same day, current time), so it is deleted. A file from six days ago is
        // kept.
        calendar.add(Calendar.DAY_OF_YEAR, -LOG_RETENTION_DAYS)
        val cutoffDate = calendar.time

        for (file in files) {
            if (file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)) {
                // Extract date from filename (format: log_yyyy-MM-dd.txt)
                val dateString = file.name
                    .replace(LOG_FILE_PREFIX, "")
                    .replace(LOG_FILE_EXTENSION, "")

                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val fileDate = dateFormat.parse(dateString)

                    if (fileDate != null && fileDate.before(cutoffDate)) {
                        file.delete()
                        Log.i(DEFAULT_TAG, "Deleted old log file: ${file.name}")
                    }
                } catch (e: Exception) {
                    // A file with the prefix and extension but an unparsable middle part is logged
                    // and left in place.
                    Log.e(DEFAULT_TAG, "Failed to parse log file date: $dateString", e)
                }
            }
        }
    }
}
