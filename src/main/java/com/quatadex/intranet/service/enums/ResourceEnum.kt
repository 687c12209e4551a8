package com.quatadex.intranet.service.enums

/** Which server a request goes to: the SharePoint site or Microsoft Graph. */
enum class ResourceEnum {
    SHAREPOINT,
    GRAPH
}
