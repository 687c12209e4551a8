/*
 * Gson maps the Graph fields id, subject, start and end by name.
 */
package com.quatadex.intranet.story.model

/** A Graph calendar event. */
class EventCalendarModel(val id: String?, val subject: String?, val start: EventTime?, val end: EventTime?) {

    class EventTime(val dateTime: String?, val timeZone: String?)
}
