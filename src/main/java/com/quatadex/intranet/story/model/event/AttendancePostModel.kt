package com.quatadex.intranet.story.model.event

/** The fields of an attendance item update. */
class AttendancePostModel(val AttendanceStatus: String, val Attendee: String)
