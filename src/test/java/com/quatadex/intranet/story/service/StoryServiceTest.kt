/*
 * Checks what each StoryService call sends: request line, headers and body, plus how the reply
 * reaches the callback. setUp points siteUrl and graphUrl at one local server, so both base URLs
 * that getApi builds land there. Each test queues replies in the order its requests will arrive,
 * starts the call with a Result callback, waits with await or settle, and then takes the recorded
 * requests in the same order. Write calls fetch a form digest first, so their tests expect a
 * contextinfo request ahead of the write.
 */
package com.quatadex.intranet.story.service

import android.app.Activity
import android.os.Looper

import com.google.gson.JsonArray
import com.quatadex.intranet.JunoApplication
import com.quatadex.intranet.base.BaseModel
import com.quatadex.intranet.menu.event.model.CountModel
import com.quatadex.intranet.story.model.EventCalendarModel
import com.quatadex.intranet.story.model.StoryModel
import com.quatadex.intranet.story.model.event.EventAttendanceModel

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** StoryService's requests against MockWebServer, standing in for SharePoint and Graph. */
@RunWith(RobolectricTestRunner::class)
class StoryServiceTest {

    /**
     * One server for each test instance, started in setUp and shut down in tearDown.
     */
    private val server = MockWebServer()
    private lateinit var app: JunoApplication
    private lateinit var activity: Activity
    private lateinit var site: String

    @Before
    fun setUp() {
        server.start()
        app = RuntimeEnvironment.getApplication() as JunoApplication
        // trimEnd drops the slash that url gives, because getApi adds its own between siteUrl and
        // siteName; the assertions then expect the site under /sites/intranet/.
        app.firebaseSettings.tenantProperties.siteUrl = server.url("").toString().trimEnd('/')
        // Graph paths are relative, so me/events resolves to /v1.0/me/events.
        app.firebaseSettings.graphUrl = server.url("/v1.0/").toString()
        // The absolute site base, which batch parts and DecodedUrl carry in full.
        site = server.url("/sites/intranet/").toString()
        // A started activity, so handleError's runOnUiThread has somewhere to run.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Records whichever outcome arrives and opens the latch once; tests read response or failure
     * only after waiting.
     */
    private class Result<T> : Callback<T> {
        val done = CountDownLatch(1)
        var response: Response<T>? = null
        var failure: Throwable? = null

        override fun onResponse(call: Call<T>, response: Response<T>) {
            this.response = response
            done.countDown()
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure = t
            done.countDown()
        }
    }

    /** Waits for the callback, running what is posted to the UI thread meanwhile. */
    private fun <T> Result<T>.await(): Response<T> {
        // The !! throws when the call failed or timed out, since only onResponse sets response.
        settle()
        return response!!
    }

    private fun Result<*>.settle() {
        // Waits at most ten seconds in 10 ms steps. Each step runs the main looper's queued tasks,
        // where Retrofit delivers callbacks on Android and where handleError's retry runs; without
        // idle the latch would never open.
        val end = System.currentTimeMillis() + 10_000
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * MockWebServer serves queued replies in order, one per request, whatever the path.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Requests come back in arrival order; the !! fails the test when none arrived within five
     * seconds.
     */
    private fun take(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Writes carry the digest from the contextinfo reply; method is null for plain digest writes
     * and MERGE for updates.
     */
    private fun RecordedRequest.assertDigest(method: String?) {
        assertEquals("0xDIGEST", getHeader("X-RequestDigest"))
        assertEquals(method, getHeader("X-HTTP-Method"))
    }

    /**
     * The digest request goes out first, so its reply must be queued ahead of the write's reply.
     */
    private fun digestThen(body: String, code: Int = 200) {
        reply("{\"FormDigestValue\":\"0xDIGEST\"}")
        reply(body, code)
    }

    private fun assertContextInfo() = assertEquals("POST /sites/intranet/_api/contextinfo HTTP/1.1", take().requestLine)

    /**
     * Each batch part holds a line such as GET url HTTP/1.1; this collects those URLs in order.
     */
    private fun batchTargets(body: String) = Regex("GET (.+) HTTP/1.1").findAll(body).map { it.groupValues[1] }.toList()

    @Test
    fun homeFeedBatch() {
        // The body comes back unchanged, because a Call<String> reply goes through the scalars
        // converter.
        reply("--batchresponse_1--")
        val result = Result<String>()
        // With null as the URL, the parts are built from the configured lists; singleBatchRequest
        // passes one URL instead.
        StoryService.loadBatchFeed(activity, result, null)

        assertEquals("--batchresponse_1--", result.await().body())
        val request = take()
        assertEquals("POST /sites/intranet/_api/\$batch HTTP/1.1", request.requestLine)
        assertEquals("multipart/mixed", request.getHeader("Accept"))
        // The boundary in Content-Type must match the closing line that is checked at the end of
        // the body.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/mixed; boundary=batch_e3b6819b"))
        val body = request.body.readUtf8()
        val targets = batchTargets(body)
        assertEquals(
            listOf("Slider", "Shortcuts", "Content", "Events", "Videos", "News"),
            targets.map { it.substringAfter("getbytitle('").substringBefore("')") }
        )
        // Parts hold absolute URLs, and each query already has a ?, so the timestamp is joined
        // with &.
        assertTrue(targets.all { it.startsWith(site + "_api/web/lists/") && it.contains("&timestamp=") })
        // The third part, Content, carries a Highlight filter here; the test with highlighted
        // content shown sees that filter dropped.
        assertTrue(targets[2].contains("+and+Highlight+ne+1"))
        assertTrue(targets[5].contains("\$filter=(Usage eq 'Global' or Usage eq 'Local')+and+Published"))
        assertTrue(body.endsWith("--batch_e3b6819b-13c3-43bb-85b2-24b14122fed1--"))
        println("Home feed batch sent ${targets.size} parts; reply: ${result.response!!.body()}")
    }

    @Test
    fun singleBatchRequest() {
        reply("ok")
        val result = Result<String>()
        // A given URL replaces all the feed parts, so the body holds exactly that one GET.
        StoryService.loadBatchFeed(activity, result, site + "_api/web/title")

        assertEquals("ok", result.await().body())
        assertEquals(listOf(site + "_api/web/title"), batchTargets(take().body.readUtf8()))
    }

    @Test
    fun storyDetail() {
        reply("{\"Id\":7,\"Title\":\"Town hall\"}")
        val result = Result<StoryModel>()
        StoryService.getStoryDetail(activity, result, "7")

        assertEquals("Town hall", result.await().body()!!.Title)
        val request = take()
        // The id goes in parentheses, and since the kept query already has ?, the timestamp
        // follows &.
        assertTrue(request.path!!.startsWith("/sites/intranet/_api/web/lists/getbytitle('News')/items(7)?\$select=Id,Title&timestamp="))
        // Reads use the GENERAL headers, whose Accept asks for JSON without metadata.
        assertEquals("application/json;odata=nometadata", request.getHeader("Accept"))
    }

    @Test
    fun setLike() {
        digestThen("[{\"SchemaVersion\":\"15.0.0.0\"}]")
        val result = Result<JsonArray>()
        StoryService.setLike(activity, "12", true, "list-1", result)

        assertEquals(1, result.await().body()!!.size())
        // The first request fetches the digest; the second is the write.
        assertContextInfo()
        val request = take()
        assertEquals("POST /sites/intranet/_vti_bin/client.svc/ProcessQuery HTTP/1.1", request.requestLine)
        // setLike sends the UPDATE headers, so both the digest and MERGE appear.
        request.assertDigest("MERGE")
        val body = request.body.readUtf8()
        // The list id is wrapped in braces, and the like flag is sent as a Boolean parameter.
        assertTrue(body.contains("<Parameter Type=\"String\">{list-1}</Parameter>"))
        assertTrue(body.contains("<Parameter Type=\"Boolean\">true</Parameter>"))
    }

    @Test
    fun eventItemCount() {
        reply("{\"ItemCount\":4}")
        val result = Result<CountModel>()
        StoryService.getEventItemCount(activity, result, "Summer Party")

        assertEquals(4, result.await().body()!!.ItemCount)
        // The folder name is percent-encoded, a space becoming %20, and the timestamp joins with &
        // after $select.
        assertTrue(take().path!!.contains("getfolderbyserverrelativeurl('Lists/EventAttendance/Summer%20Party')?\$select=ItemCount&timestamp="))
    }

    @Test
    fun calendarEventOnGraph() {
        reply("{\"id\":\"ev1\",\"subject\":\"Town hall\"}")
        val got = Result<EventCalendarModel>()
        // A null activity still works here, since only the callback receives the result.
        StoryService.getCalendarEvent2(null, got, "ev1")
        assertEquals("Town hall", got.await().body()!!.subject)
        // The Graph base is /v1.0/, and a read adds a timestamp query.
        assertTrue(take().path!!.startsWith("/v1.0/me/events/ev1?timestamp="))

        reply("{\"id\":\"ev2\"}")
        val added = Result<EventCalendarModel>()
        StoryService.addCalendarEvent2(activity, added, EventCalendarModel(null, "Lunch", null, null))
        assertEquals("ev2", added.await().body()!!.id)
        val post = take()
        assertEquals("POST /v1.0/me/events HTTP/1.1", post.requestLine)
        assertEquals("Lunch", JSONObject(post.body.readUtf8()).getString("subject"))

        // An empty 204 reply; the test checks only the status code.
        server.enqueue(MockResponse().setResponseCode(204))
        val deleted = Result<EventCalendarModel>()
        StoryService.deleteCalendarEvent2(activity, deleted, "ev2")
        assertEquals(204, deleted.await().code())
        assertEquals("DELETE /v1.0/me/events/ev2 HTTP/1.1", take().requestLine)
    }

    @Test
    fun attendanceStatus() {
        // RenderListDataAsStream wraps the matching items in Row.
        reply("{\"Row\":[{\"Id\":\"3\",\"AttendanceStatus\":\"Going\"}]}")
        val result = Result<EventAttendanceModel>()
        StoryService.fetchAttendanceStatus(activity, result, "Summer Party")

        assertEquals("Going", result.await().body()!!.Row!![0].AttendanceStatus)
        val request = take()
        assertTrue(request.path!!.startsWith("/sites/intranet/_api/web/lists/getbytitle('EventAttendance')/RenderListDataAsStream?timestamp="))
        val parameters = JSONObject(request.body.readUtf8()).getJSONObject("parameters")
        // FolderServerRelativeUrl is server-relative, with the folder name encoded.
        assertEquals("/sites/intranet/Lists/EventAttendance/Summer%20Party", parameters.getString("FolderServerRelativeUrl"))
        // The view query filters on the AccountId loaded from settings.
        assertTrue(parameters.getString("ViewXml").contains(">" + app.myProperties.AccountId + "<"))
    }

    @Test
    fun updateAttendanceCreatesOrUpdatesItem() {
        digestThen("{}")
        val created = Result<EventAttendanceModel>()
        // A null item id means no attendance item exists yet, so a new one is added in the event's
        // folder.
        StoryService.updateAttendance(activity, created, "ann", "Going", null, "Summer Party")
        created.await()
        assertContextInfo()
        val create = take()
        assertEquals("POST /sites/intranet/_api/web/lists/getbytitle('EventAttendance')/AddValidateUpdateItemUsingPath HTTP/1.1", create.requestLine)
        // Creating an item sends the digest but no X-HTTP-Method.
        create.assertDigest(null)
        val info = JSONObject(create.body.readUtf8())
        // Here DecodedUrl is the absolute site URL plus the folder path, unlike the
        // server-relative URL in attendanceStatus.
        assertEquals(site + "Lists/EventAttendance/Summer%20Party",
            info.getJSONObject("listItemCreateInfo").getJSONObject("FolderPath").getString("DecodedUrl"))
        // formValues lists AttendanceStatus first, then Attendee.
        assertEquals("Going", info.getJSONArray("formValues").getJSONObject(0).getString("FieldValue"))

        // A MERGE update replies 204 with an empty body.
        digestThen("", 204)
        val updated = Result<EventAttendanceModel>()
        // Item id 5 is given, so that existing item is updated in place.
        StoryService.updateAttendance(activity, updated, "ann", "NotGoing", "5", "Summer Party")
        updated.await()
        assertContextInfo()
        val update = take()
        assertEquals("POST /sites/intranet/_api/web/lists/getbytitle('EventAttendance')/items(5) HTTP/1.1", update.requestLine)
        update.assertDigest("MERGE")
        // IF-MATCH * applies the MERGE whatever the item's current version.
        assertEquals("*", update.getHeader("IF-MATCH"))
        assertEquals("NotGoing", JSONObject(update.body.readUtf8()).getString("AttendanceStatus"))
    }

    @Test
    fun createEventFolder() {
        digestThen("{\"Name\":\"Summer Party\"}")
        val result = Result<BaseModel>()
        StoryService.createEventFolder(activity, result, "Summer Party")

        assertNotNull(result.await().body())
        assertContextInfo()
        val request = take()
        // The folder name is encoded inside add('...').
        assertEquals("POST /sites/intranet/_api/web/lists/getbytitle('EventAttendance')/rootfolder/folders/add('Summer%20Party') HTTP/1.1", request.requestLine)
        // Creating a folder is a digest write without MERGE.
        request.assertDigest(null)
    }

    @Test
    fun batchSkipsUnknownAndEmptyWidgetsAndKeepsHighlightedWhenShown() {
        // Empty entries and the unknown name are skipped, and Event maps to the Events list.
        app.activeWidgetUsageList = "Content,,Unknown,Event,"
        // An empty story feed list adds no feed parts, so Videos and News are absent.
        app.activeStoryFeedList = ""
        // With highlighted content shown, the Content query loses its Highlight filter.
        app.isShowHighlightedContent = true
        reply("")
        val result = Result<String>()
        StoryService.loadBatchFeed(activity, result, null)
        result.await()

        val body = take().body.readUtf8()
        // Slider comes first here, as in homeFeedBatch, ahead of the widget parts.
        assertEquals(listOf("Slider", "Content", "Events"),
            batchTargets(body).map { it.substringAfter("getbytitle('").substringBefore("')") })
        assertFalse(body.contains("Highlight"))
    }

    @Test
    fun noUrlParametersMeansNoRequest() {
        // With no URL parameter rows, getURLParams returns an empty array for every lookup.
        app.firebaseSettings.urlParams = emptyList()
        app.activeStoryFeedList = null
        // Only one reply is queued, since only the batch reaches the server.
        reply("")
        val result = Result<String>()
        // Story detail and the attendance update find no entry and send nothing, so their
        // callbacks are never awaited.
        StoryService.getStoryDetail(activity, Result(), "7")
        StoryService.updateAttendance(activity, Result(), "ann", "Going", null, "x")
        StoryService.loadBatchFeed(activity, result, null)
        result.await()

        assertEquals(1, server.requestCount)
        // The batch still sends the slider and widget parts, for the bare site URL.
        assertEquals(List(5) { site }, batchTargets(take().body.readUtf8()))
    }

    @Test
    fun unauthorizedDigestIsRetried() {
        // The first contextinfo call gets 401, and handleError with retry runs the request again
        // on the UI thread.
        reply("", 401)
        digestThen("[]")
        val result = Result<JsonArray>()
        StoryService.setLike(activity, "12", false, "list-1", result)

        assertEquals(200, result.await().code())
        assertContextInfo()
        assertContextInfo()
        assertTrue(take().body.readUtf8().contains("<Parameter Type=\"Boolean\">false</Parameter>"))
        // No further request arrives, so the 401 was retried once and the write was sent once.
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun digestNetworkFailureReachesTheCaller() {
        // The server is shut down before any call, so each digest request fails to connect and
        // reaches onFailure.
        server.shutdown()
        val like = Result<JsonArray>()
        val attendance = Result<EventAttendanceModel>()
        val folder = Result<BaseModel>()
        StoryService.setLike(activity, "12", true, "list-1", like)
        StoryService.updateAttendance(activity, attendance, "ann", "Going", null, "Summer Party")
        StoryService.createEventFolder(activity, folder, "Summer Party")

        // These tests use settle rather than await, since a failure leaves response null.
        for (result in listOf(like, attendance, folder)) {
            result.settle()
            assertNotNull(result.failure)
        }
    }
}
