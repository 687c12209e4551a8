package util

import android.net.Uri

object PathEncoder {

    /** Percent-encodes one path segment as UTF-8, a space as %20; null gives "". */
    fun encode(segment: String?): String = if (segment == null) "" else Uri.encode(segment)
}
