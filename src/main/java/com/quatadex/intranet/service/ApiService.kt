/*
 * Declares the Retrofit calls that ConnectionHelper.getApi binds to one base URL and one header
 * set. Fixed paths without a leading slash resolve under the site or the Graph base, so the same
 * interface serves both servers, and each caller picks the resource. Methods with @Url take paths
 * that UrlHelper builds, which may carry their own query and timestamp.
 */
package com.quatadex.intranet.service

import com.google.gson.JsonArray
import com.quatadex.intranet.base.BaseModel
import com.quatadex.intranet.main.model.ContextInfoModel
import com.quatadex.intranet.menu.event.model.CountModel
import com.quatadex.intranet.story.model.EventCalendarModel
import com.quatadex.intranet.story.model.StoryModel
import com.quatadex.intranet.story.model.event.AttendancePostModel
import com.quatadex.intranet.story.model.event.EventAttendanceModel
import com.quatadex.intranet.story.model.event.FolderAttendancePostModel

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The SharePoint and Graph requests; a @Url is relative to the resource's base URL. */
interface ApiService {

    /**
     * The multipart reply stays raw text, read as a String by the scalars converter.
     */
    @POST("_api/\$batch")
    fun batch(@Body body: RequestBody): Call<String>

    @POST("_api/contextinfo")
    fun getContextInfo(): Call<ContextInfoModel>

    @GET
    fun getStoryItems(@Url url: String): Call<StoryModel>

    /**
     * Client-side object model endpoint; its reply is a JSON array.
     */
    @POST("_vti_bin/client.svc/ProcessQuery")
    fun updateStory(@Body body: RequestBody): Call<JsonArray>

    @GET
    fun getEventAttendanceAccount(@Url url: String): Call<CountModel>

    /**
     * The timestamp query makes each read's URL differ from the last.
     */
    @GET("me/events/{id}")
    fun getCalendarEvent(@Path("id") eventId: String?, @Query("timestamp") time: String): Call<EventCalendarModel>

    @POST("me/events")
    fun addCalendarEvent(@Body model: EventCalendarModel?): Call<EventCalendarModel>

    @DELETE("me/events/{id}")
    fun deleteCalendarEvent(@Path("id") eventId: String?): Call<EventCalendarModel>

    /**
     * The body is optional here and may be null.
     */
    @POST
    fun getAttendanceStatus(@Url url: String, @Body body: RequestBody?): Call<EventAttendanceModel>

    @POST
    fun postAttendanceStatusFolder(@Url url: String, @Body model: FolderAttendancePostModel): Call<EventAttendanceModel>

    @POST
    fun postAttendanceStatus(@Url url: String, @Body model: AttendancePostModel): Call<EventAttendanceModel>

    /**
     * No body: the folder name travels inside the URL.
     */
    @POST
    fun createFolder(@Url url: String): Call<BaseModel>
}
