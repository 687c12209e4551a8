/*
 * Builds an ApiService for each call. It picks the base URL of the chosen server, turns the header
 * set into a fixed map, and adds an interceptor that stamps those headers on every request. The
 * digest header is read from JunoApplication when getApi runs, so a DIGEST or UPDATE write needs
 * the digest stored first. handleError moves retries and messages onto the UI thread.
 */
package com.quatadex.intranet.service

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.quatadex.intranet.JunoApplication
import com.quatadex.intranet.service.enums.HeaderEnum
import com.quatadex.intranet.service.enums.ResourceEnum

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ConnectionHelper private constructor() {

    /**
     * Each client built for a call comes from this one through newBuilder, sharing its connection
     * pool and threads.
     */
    private val okHttpClient = OkHttpClient()

    companion object {
        private val shared = ConnectionHelper()

        fun sharedInstance() = shared

        /** On 401 with retry, runs runnable on the activity's UI thread; otherwise shows the message. */
        fun handleError(activity: Activity?, runnable: Runnable, retry: Boolean, code: Int, message: String?) {
            // With a null activity nothing runs, neither the retry nor the message.
            activity?.runOnUiThread {
                if (code == 401 && retry)
                    runnable.run()
                else
                    Toast.makeText(activity, message ?: "Error $code", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** The API on the site (SHAREPOINT) or on Graph, sending the headers of the given set. */
    fun getApi(resource: ResourceEnum, context: Context?, header: HeaderEnum): ApiService {
        val app = JunoApplication.instance
        val tenant = app.firebaseSettings.tenantProperties
        // siteUrl X and siteName Y give X/Y/; Graph uses graphUrl as it stands.
        val baseUrl =
            if (resource == ResourceEnum.GRAPH) app.firebaseSettings.graphUrl
            else tenant.siteUrl + "/" + tenant.siteName + "/"
        val headers = mutableMapOf("Accept" to "application/json;odata=nometadata")
        if (header == HeaderEnum.BATCH)
            headers["Accept"] = "multipart/mixed"
        if (header == HeaderEnum.DIGEST || header == HeaderEnum.UPDATE)
            // Empty when no digest has been stored yet.
            headers["X-RequestDigest"] = app.getDigestValue().orEmpty()
        if (header == HeaderEnum.UPDATE) {
            headers["IF-MATCH"] = "*"
            headers["X-HTTP-Method"] = "MERGE"
        }
        val client = okHttpClient.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // header() replaces any header of the same name that the call already set.
            headers.forEach { (name, value) -> request.header(name, value) }
            chain.proceed(request.build())
        }.build()
        // Scalars is tried first, so String calls get raw text; other types go to Gson.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
