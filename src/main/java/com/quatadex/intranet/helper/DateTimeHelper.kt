package com.quatadex.intranet.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The current time in the three forms the requests take. */
object DateTimeHelper {

    private val utc = TimeZone.getTimeZone("UTC")

    fun getCurrentTimeJson(): String = now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", utc)

    fun getCurrentTimeGMT(): String = now("yyyy-MM-dd'T'HH:mm:ss'Z'", utc)

    /** The device's zone, with its offset. */
    fun getCurrentTimeISO(): String = now("yyyy-MM-dd'T'HH:mm:ssXXX", TimeZone.getDefault())

    private fun now(pattern: String, zone: TimeZone): String {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = zone
        return format.format(Date())
    }
}
