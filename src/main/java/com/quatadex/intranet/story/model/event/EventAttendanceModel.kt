package com.quatadex.intranet.story.model.event

/** An attendance item; a RenderListDataAsStream reply holds them as Row. */
class EventAttendanceModel(val Id: String?, val AttendanceStatus: String?, val Row: List<EventAttendanceModel>?)
