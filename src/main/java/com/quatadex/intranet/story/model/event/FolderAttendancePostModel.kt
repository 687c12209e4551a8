package com.quatadex.intranet.story.model.event

/** A new attendance item in the event's folder, as AddValidateUpdateItemUsingPath takes it. */
class FolderAttendancePostModel(folderURL: String, value: String?, user: String?) {

    val listItemCreateInfo = mapOf("FolderPath" to mapOf("DecodedUrl" to folderURL), "UnderlyingObjectType" to 0)

    val formValues = listOf(
        mapOf("FieldName" to "AttendanceStatus", "FieldValue" to value),
        mapOf("FieldName" to "Attendee", "FieldValue" to user)
    )
}
