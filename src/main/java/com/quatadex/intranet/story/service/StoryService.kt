/*
 * Builds and sends the app's story and event requests: a multipart batch of list queries for the
 * home feed, single-item, count and attendance queries against the SharePoint resource, and
 * calendar event calls against the Graph resource. Each request is handed to a caller-supplied
 * Retrofit callback through enqueue. List titles and query templates come from
 * UrlHelper.getURLParams, whose index 0 is used as the list title and index 1 as the filter or
 * body template. Writes such as likes, attendance and folder creation run in two steps:
 * MainService.getContextInfo is called first, and a private callback class stores the returned
 * FormDigestValue on the application and only then enqueues the write. Those callbacks repeat the
 * context-info call after a 401 and pass transport failures on to the caller's callback.
 */
package com.quatadex.intranet.story.service

import android.app.Activity
import android.content.Context

import com.google.gson.JsonArray
import com.quatadex.intranet.JunoApplication
import com.quatadex.intranet.R
import com.quatadex.intranet.base.BaseModel
import com.quatadex.intranet.helper.DateTimeHelper
import com.quatadex.intranet.helper.LocalizationHelper
import com.quatadex.intranet.main.MainService
import com.quatadex.intranet.main.model.ContextInfoModel
import com.quatadex.intranet.menu.event.model.CountModel
import com.quatadex.intranet.service.ConnectionHelper
import com.quatadex.intranet.service.UrlHelper
import com.quatadex.intranet.service.enums.HeaderEnum
import com.quatadex.intranet.service.enums.ResourceEnum
import com.quatadex.intranet.story.model.EventCalendarModel
import com.quatadex.intranet.story.model.StoryModel
import com.quatadex.intranet.story.model.event.AttendancePostModel
import com.quatadex.intranet.story.model.event.EventAttendanceModel
import com.quatadex.intranet.story.model.event.FolderAttendancePostModel

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import util.PathEncoder

/**
 * StoryService holds no state of its own; every entry point is in the companion object and reads
 * shared settings from the JunoApplication instance.
 */
class StoryService {

    companion object {

        /**
         * Sends one multipart/mixed batch. With a null url it builds the parts from the app
         * settings; otherwise it wraps the given url as the only part. In both cases the caller's
         * callback receives the response as a String.
         */
        fun loadBatchFeed(context: Context, callback: Callback<String>, url: String?) {
            // Comma-separated feed usages; when this is null or empty, no News part is added.
            val activeStoryFeeds: CharSequence? =
                (context.applicationContext as JunoApplication).activeStoryFeedList

            val activeWidgetUsageList = (context.applicationContext as JunoApplication).activeWidgetUsageList
            val widgetUsage: List<String>
            // Trailing empty entries are dropped, so "Event,Video," yields [Event, Video]. An
            // empty setting yields no widget parts.
            if (activeWidgetUsageList.isNotEmpty())
                widgetUsage = activeWidgetUsageList.split(",").dropLastWhile { it.isEmpty() }
            else
                widgetUsage = emptyList()

            if (url == null) {
                val firebaseSettings = (context.applicationContext as JunoApplication).firebaseSettings
                // Each part starts with this value, which is the boundary prefixed with "--". The
                // Content-Type header below names the same boundary without the dashes, so the two
                // must change together.
                val boundaryStr = "--batch_e3b6819b-13c3-43bb-85b2-24b14122fed1"
                var batchStr: String

                // Base for every part URL: siteUrl, "/", siteName, "/", followed by the list
                // query. For example, siteUrl X and siteName hr give X/hr/.
                val siteURL = firebaseSettings.tenantProperties.siteUrl + "/" +
                        firebaseSettings.tenantProperties.siteName + "/"

                // Events queries take two time values, GMT first and then ISO; every other part
                // takes the single JSON-formatted time. Both arrays are built once here and shared
                // by all parts of the batch.
                val nowParams = arrayOf(DateTimeHelper.getCurrentTimeJson())
                val nowISOParams =
                    arrayOf(DateTimeHelper.getCurrentTimeGMT(), DateTimeHelper.getCurrentTimeISO())

                // listName to (contentType, requestType)
                val allowedWidgets = mapOf(
                    "Shortcuts" to Pair("Shortcuts", LocalizationHelper.getLocalizedString(R.string.getShortcutList)),
                    "Content" to Pair("Content", LocalizationHelper.getLocalizedString(R.string.getTopContent)),
                    "Event" to Pair("Events", LocalizationHelper.getLocalizedString(R.string.getTopEventsNew)),
                    "Video" to Pair("Videos", LocalizationHelper.getLocalizedString(R.string.getTopVideoList)),
                )

                var currentURL: String
                // The Slider part is always the first part, whatever the widget settings are.
                var urlParams = UrlHelper.getURLParams(context, "Slider", LocalizationHelper.getLocalizedString(R.string.getSliderList), nowParams, null)
                batchStr = boundaryStr + "\n" +
                        "Content-Type: application/http\n" +
                        "Content-Transfer-Encoding: binary\n\n" +
                        "GET "
                // If getURLParams returns nothing, the part falls back to a GET of the bare site
                // URL, so the part is still written.
                currentURL =
                    if (urlParams.isNotEmpty())
                        siteURL + UrlHelper.getURLwithTimestamp(UrlHelper.getListByTitle(context, "", urlParams[0], urlParams[1]))
                    else
                        siteURL
                batchStr += currentURL + " HTTP/1.1\n" +
                        "Accept: application/json;\n\n"

                // Widgets are added in the order of the setting, and names missing from
                // allowedWidgets are skipped by the continue. For "Event,Foo,Video" the batch
                // holds Slider, Events and Videos, then News if feeds are configured.
                for (listName in widgetUsage) {
                    val widget = allowedWidgets[listName] ?: continue
                    val contentType = widget.first
                    val requestType = widget.second
                    val timeParams = if (contentType == "Events") nowISOParams else nowParams
                    val widgetUrlParams = UrlHelper.getURLParams(context, contentType, requestType, timeParams, null)
                    currentURL =
                        if (widgetUrlParams.isNotEmpty()) {
                            var filter = widgetUrlParams[1]
                            if ((context.applicationContext as JunoApplication).isShowHighlightedContent)
                                // With highlighted content enabled, this exact clause is removed
                                // from the filter, so the OData condition Highlight ne 1 no longer
                                // limits the results.
                                filter = filter.replace("+and+Highlight+ne+1", "")
                            siteURL + UrlHelper.getURLwithTimestamp(UrlHelper.getListByTitle(context, "", widgetUrlParams[0], filter))
                        }
                        else
                            siteURL
                    batchStr += boundaryStr + "\n" +
                            "Content-Type: application/http\n" +
                            "Content-Transfer-Encoding: binary\n\n" +
                            "GET "
                    batchStr += currentURL + " HTTP/1.1\n" +
                            "Accept: application/json;\n\n"
                }

                // News request for the active story feed usages, if any
                if (activeStoryFeeds != null && activeStoryFeeds.isNotEmpty()) {
                    // Each usage becomes an OData equality clause, and the clauses are joined with
                    // or; for example, "A,B" gives Usage eq 'A' or Usage eq 'B'. This string is
                    // passed as the first parameter and the GMT time as the second.
                    val usageFilter = activeStoryFeeds.split(",").map { "Usage eq '$it'" }.joinToString(
                        " or ")

                    urlParams = UrlHelper.getURLParams(context, "News", LocalizationHelper.getLocalizedString(R.string.getHomeAllUsage), arrayOf(
                        usageFilter, DateTimeHelper.getCurrentTimeGMT()), null)
                    currentURL = siteURL
                    if (urlParams.isNotEmpty()) {
                        var filter = urlParams[1]
                        if ((context.applicationContext as JunoApplication).isShowHighlightedContent)
                            filter = filter.replace("+and+Highlight+ne+1", "")
                        currentURL += UrlHelper.getURLwithTimestamp(UrlHelper.getListByTitle(context, "", urlParams[0], filter))
                    }
                    batchStr += boundaryStr + "\n" +
                            "Content-Type: application/http\n" +
                            "Content-Transfer-Encoding: binary\n\n" +
                            "GET "
                    batchStr += currentURL + " HTTP/1.1\n" +
                            "Accept: application/json;\n\n"
                }

                // The closing delimiter, which is the boundary followed by "--", ends the batch
                // and must follow the last part.
                batchStr += boundaryStr + "--"
                val mediaType = MediaType.parse("multipart/mixed; boundary=batch_e3b6819b-13c3-43bb-85b2-24b14122fed1")
                // The body is sent as built, with \n line breaks, through the batch endpoint using
                // the BATCH header set.
                val body = RequestBody.create(mediaType, batchStr)
                ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.BATCH).batch(body)
                    .enqueue(callback)
            } else {
                // Single request for the given URL
                val boundaryStr = "--batch_e3b6819b-13c3-43bb-85b2-24b14122fed1"
                // The given url is used verbatim as the GET target: no site prefix or timestamp is
                // added, and no Slider, widget or News parts are written.
                var batchStr = boundaryStr + "\n" +
                        "Content-Type: application/http\n" +
                        "Content-Transfer-Encoding: binary\n\n" +
                        "GET "

                batchStr += url + " HTTP/1.1\n" +
                        "Accept: application/json;\n\n" +
                        boundaryStr + "--"
                val mediaType = MediaType.parse("multipart/mixed; boundary=batch_e3b6819b-13c3-43bb-85b2-24b14122fed1")
                val body = RequestBody.create(mediaType, batchStr)
                ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.BATCH).batch(body)
                    .enqueue(callback)
            }
        }

        /**
         * Fetches one News item. getItemEndpoint combines the list title, the index 1 template and
         * the caller's filter, and a timestamp is then appended. If getURLParams returns nothing,
         * no request is sent and the callback is never called.
         */
        fun getStoryDetail(context: Context, callback: Callback<StoryModel>, filter: String?) {
            val urlParams = UrlHelper.getURLParams(context, "News", LocalizationHelper.getLocalizedString(R.string.getContentDetail), null, null)
            if (urlParams.isNotEmpty())
                ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.GENERAL).getStoryItems(
                    UrlHelper.getURLwithTimestamp(UrlHelper.getItemEndpoint(context, "", urlParams[0], urlParams[1], filter))
                ).enqueue(
                    callback
                )
        }

        /**
         * Liking needs a form digest, so this only starts the context-info request;
         * SetLikeCallback sends the like once the digest arrives.
         */
        fun setLike(context: Context, itemId: String, liked: Boolean, listId: String, callback: Callback<JsonArray>) {
            // Get context info
            MainService.getContextInfo(context, SetLikeCallback(context, listId, itemId, liked, callback))
        }

        /**
         * The event name is encoded with PathEncoder and then placed in the item-count URL for the
         * Events list title at index 0. No request is sent when getURLParams returns nothing.
         */
        fun getEventItemCount(context: Context, callback: Callback<CountModel>, eventName: String) {
            val urlParams = UrlHelper.getURLParams(context, "Events", LocalizationHelper.getLocalizedString(R.string.getListItemCount), null, null)
            if (urlParams.isNotEmpty()) {
                val encodeName = PathEncoder.encode(eventName)
                ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.GENERAL)
                    .getEventAttendanceAccount(
                        UrlHelper.getURLwithTimestamp(UrlHelper.getItemCount(context, urlParams[0], encodeName))
                    )
                    .enqueue(callback)
            }
        }

        /**
         * The Graph calendar calls pass their arguments through unchanged, nulls included.
         * getCalendarEvent also receives the current time in JSON form.
         */
        fun getCalendarEvent2(context: Context?, callback: Callback<EventCalendarModel>, eventId: String?) {
            ConnectionHelper.sharedInstance().getApi(ResourceEnum.GRAPH, context, HeaderEnum.GENERAL)
                .getCalendarEvent(eventId, DateTimeHelper.getCurrentTimeJson())
                .enqueue(callback)
        }

        fun addCalendarEvent2(context: Context?, callback: Callback<EventCalendarModel>, model: EventCalendarModel?) {
            ConnectionHelper.sharedInstance().getApi(ResourceEnum.GRAPH, context, HeaderEnum.GENERAL)
                .addCalendarEvent(model).enqueue(callback)
        }

        fun deleteCalendarEvent2(context: Context?, callback: Callback<EventCalendarModel>, eventId: String?) {
            ConnectionHelper.sharedInstance().getApi(ResourceEnum.GRAPH, context, HeaderEnum.GENERAL)
                .deleteCalendarEvent(eventId).enqueue(callback)
        }

        /**
         * Queries one event folder's attendance entries for the current account through
         * getRenderListDataAsStream. The folder path here is server-relative, in the form
         * /siteName/Lists/list/folder, with no siteUrl prefix.
         */
        fun fetchAttendanceStatus(context: Context, callback: Callback<EventAttendanceModel>, folder: String?) {
            val urlParams = UrlHelper.getURLParams(context, "Events", LocalizationHelper.getLocalizedString(R.string.getAttendanceStatus), null, null)
            if (urlParams.isNotEmpty()) {
                // AccountId is read here. If it is null, the !! below throws inside the try, and
                // the body becomes null.
                val accountName = (context.applicationContext as JunoApplication).myProperties.AccountId
                val siteName = (context.applicationContext as JunoApplication).firebaseSettings.tenantProperties.siteName

                val encodeName = PathEncoder.encode(folder)
                val folderURL = "/$siteName/Lists/${urlParams[0]}/$encodeName"

                val body = try {
                    // The index 1 template is reduced to its JSON part: the query prefix and the
                    // select suffix are stripped, {0} becomes the folder path and {1} the account
                    // id. A body exists only if what remains parses as a JSON object.
                    val restParams = (urlParams[1])
                        .replace("?\$filter=", "")
                        .replace("&\$select=Id,AttendanceStatus","")
                        .replace("{0}", folderURL)
                        .replace("{1}", accountName!!)
                    val mediaType = MediaType.parse("application/json")
                    RequestBody.create(mediaType, JSONObject(restParams).toString())
                } catch (ex: Exception) {
                    // Any exception while building the body leaves it null, and the request is
                    // still enqueued with that null body.
                    null
                }
                ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.GENERAL).getAttendanceStatus(
                    UrlHelper.getURLwithTimestamp( UrlHelper.getRenderListDataAsStream(context, null, urlParams[0], "") ),
                    body
                ).enqueue(callback)
            }
        }

        /**
         * A form digest is needed first, so this only starts the context-info request and hands
         * its arguments to AttendanceUpdateCallback. A null guid selects a folder-level update by
         * folderName; a non-null guid updates that list item.
         */
        fun updateAttendance(context: Context, callback: Callback<EventAttendanceModel>, user: String?, value: String?, guid: String?, folderName : String?) {
            val urlParams = UrlHelper.getURLParams(context, "Events", LocalizationHelper.getLocalizedString(R.string.getAttendanceStatus), null, null)
            if (urlParams.isNotEmpty()) {
                // The template at index 1 is blanked in place before the array is passed on; the
                // callback reads only the list title at index 0.
                urlParams[1] = ""
                MainService.getContextInfo(context, AttendanceUpdateCallback(context, guid, folderName, urlParams, value, user, callback))
            }
        }

        fun createEventFolder(context: Context, callback: Callback<BaseModel>, folder: String?) {
            val urlParams = UrlHelper.getURLParams(context, "Events",
                    LocalizationHelper.getLocalizedString(R.string.getAttendanceStatus), null, null)
            if (urlParams.isNotEmpty()) {
                // This also gets the digest first: CreateFolderCallback creates the folder in the
                // Events list once the context info arrives.
                MainService.getContextInfo(context,
                    CreateFolderCallback(context, folder, urlParams, callback)
                )
            }
        }

        /**
         * Runs after the context-info response: it stores the digest, then posts the attendance
         * value for user. Its fields are the arguments captured by updateAttendance and are reused
         * unchanged on a retry.
         */
        private class AttendanceUpdateCallback(
            private val context: Context,
            private val guid: String?,
            private val folderName: String?,
            private val urlParams: Array<String>,
            private val value: String?,
            private val user: String?,
            private val callback: Callback<EventAttendanceModel>
        ) : Callback<ContextInfoModel> {

            override fun onResponse(call: Call<ContextInfoModel>, response: Response<ContextInfoModel>) {
                // Any response with a body counts as success, and the digest is stored on the
                // application before the write request is built.
                if (response.body() != null) {
                    (context.applicationContext as JunoApplication).setDigestValue(response.body()?.FormDigestValue)
                    if (guid == null) {
                        val siteURL = (context.applicationContext as JunoApplication).
                            firebaseSettings.tenantProperties.siteUrl
                        val siteName = (context.applicationContext as JunoApplication).
                            firebaseSettings.tenantProperties.siteName
                        val encodeName = PathEncoder.encode(folderName)
                        // The folder is identified by its full URL,
                        // siteUrl/siteName/Lists/list/folder, and the post goes to the list's
                        // in-folder endpoint with the DIGEST header set.
                        val folderURL = "$siteURL/$siteName/Lists/${urlParams[0]}/$encodeName"
                        val folderUpdate = FolderAttendancePostModel(folderURL, value, user)
                        ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.DIGEST).postAttendanceStatusFolder(
                                UrlHelper.postInFolderEndpoint(context, null, urlParams[0]),
                                folderUpdate
                        ).enqueue(callback)
                    } else {
                        // Item updates require both value and user; a null in either throws here,
                        // after the digest has already been stored.
                        val attendanceUpdate = AttendancePostModel(value!!, user!!)
                        ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.UPDATE).postAttendanceStatus(
                                UrlHelper.getItemEndpoint(context, "", urlParams[0], "", guid),
                                attendanceUpdate
                        ).enqueue(callback)
                    }
                }
                else if(response.code() == 401) {
                    // On a 401, handleError receives a retry that repeats the context-info call
                    // with this same callback instance, so the same branch runs again with the
                    // same arguments.
                    val runnable = Runnable {
                        retryAfterAuth(context, this@AttendanceUpdateCallback)
                    }
                    ConnectionHelper.handleError(context as Activity?, runnable, true, response.code(), null)
                }
            }

            private fun retryAfterAuth(context: Context, callback: AttendanceUpdateCallback) =
                MainService.getContextInfo(context, callback)

            override fun onFailure(call: Call<ContextInfoModel>, t: Throwable) {
                // Generics are erased at runtime, so the context-info Call passes through this
                // cast. The caller receives the failure along with the context-info call object,
                // not a call of its own type.
                @Suppress("UNCHECKED_CAST")
                callback.onFailure(call as Call<EventAttendanceModel>, t)
            }
        }

        /**
         * Follows the same digest-first flow as AttendanceUpdateCallback and ends in a
         * createFolder request for folderName in the list at index 0, using the DIGEST header set.
         */
        private class CreateFolderCallback(
            private val context: Context,
            private val folderName: String?,
            private val urlParams: Array<String>,
            private val callback: Callback<BaseModel>
        ) : Callback<ContextInfoModel> {

            override fun onResponse(call: Call<ContextInfoModel>, response: Response<ContextInfoModel>) {
                if (response.body() != null) {
                    (context.applicationContext as JunoApplication).setDigestValue(response.body()?.FormDigestValue)
                    // The folder name is encoded with PathEncoder before it goes into the
                    // create-folder endpoint.
                    val encodeName = PathEncoder.encode(folderName)
                    ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.DIGEST).createFolder(
                        UrlHelper.createFolderEndpoint(context, null, urlParams[0], encodeName)
                    ).enqueue(callback)
                }
                else if(response.code() == 401) {
                    val runnable = Runnable {
                        retryAfterAuth(context, this@CreateFolderCallback)
                    }
                    ConnectionHelper.handleError(context as Activity?, runnable, true, response.code(), null)
                }
            }

            /**
             * The retry reuses this instance, so folderName and urlParams stay as they were first
             * given.
             */
            private fun retryAfterAuth(context: Context, callback: CreateFolderCallback) =
                MainService.getContextInfo(context, callback)

            override fun onFailure(call: Call<ContextInfoModel>, t: Throwable) {
                @Suppress("UNCHECKED_CAST")
                callback.onFailure(call as Call<BaseModel>, t)
            }
        }

        /**
         * Sends a like or unlike as a client-query XML request once the digest has arrived.
         * listId, itemId and liked are interpolated as text, and the Boolean renders as true or
         * false.
         */
        private class SetLikeCallback(
            private val context: Context,
            private val listId: String,
            private val itemId: String,
            private val liked: Boolean,
            private val callback: Callback<JsonArray>
        ) : Callback<ContextInfoModel> {

            override fun onResponse(call: Call<ContextInfoModel>, response: Response<ContextInfoModel>) {
                if (response.body() != null) {
                    (context.applicationContext as JunoApplication).setDigestValue(response.body()?.FormDigestValue)
                    // In this raw string, {$listId} keeps its braces, so a listId of abc becomes
                    // {abc}; itemId is inserted bare.
                    val xmlStr = """<Request xmlns="http://schemas.microsoft.com/sharepoint/clientquery/2009" SchemaVersion="15.0.0.0" LibraryVersion="16.0.0.0" ApplicationName="Javascript Library">
                <Actions><StaticMethod TypeId="{d9c758a9-d32d-4c9c-ab60-46fd8b3c79b7}" Name="SetLike" Id="0">
                                                <Parameters>
                                                                <Parameter Type="String">{$listId}</Parameter>
                                                                <Parameter Type="String">$itemId</Parameter>
                                                                <Parameter Type="Boolean">$liked</Parameter>
                                                </Parameters>
                                </StaticMethod></Actions><ObjectPaths /></Request>"""
                    // The XML is posted as text/plain through updateStory with the UPDATE header
                    // set.
                    val mediaType = MediaType.parse("text/plain")
                    val body = RequestBody.create(mediaType, xmlStr)
                    ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.UPDATE).updateStory(body)
                        .enqueue(callback)
                }
                else if(response.code() == 401) {
                    val runnable = Runnable {
                        retryAfterAuth(context, this@SetLikeCallback)
                    }
                    ConnectionHelper.handleError(context as Activity?, runnable, true, response.code(), null)
                }
            }

            private fun retryAfterAuth(context: Context, callback: SetLikeCallback) =
                MainService.getContextInfo(context, callback)

            /**
             * Transport failures reach the caller through the same erased cast used in
             * AttendanceUpdateCallback.
             */
            override fun onFailure(call: Call<ContextInfoModel>, t: Throwable) {
                @Suppress("UNCHECKED_CAST")
                callback.onFailure(call as Call<JsonArray>, t)
            }
        }
    }
}
