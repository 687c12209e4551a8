package com.quatadex.intranet

import android.app.Application

import com.google.gson.Gson

/**
 * The app's start. The host creates it from the manifest; it reads the start-up settings from
 * res/raw/settings.json and keeps the form digest that write requests send.
 */
class JunoApplication : Application() {

    companion object {
        lateinit var instance: JunoApplication
    }

    lateinit var firebaseSettings: FirebaseSettings
    lateinit var myProperties: MyProperties
    var activeWidgetUsageList = ""
    var activeStoryFeedList: String? = null
    var isShowHighlightedContent = false
    private var digestValue: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        val settings = resources.openRawResource(R.raw.settings).reader().use {
            Gson().fromJson(it, Settings::class.java)
        }
        firebaseSettings = settings.firebaseSettings
        myProperties = settings.myProperties
        activeWidgetUsageList = settings.activeWidgetUsageList
        activeStoryFeedList = settings.activeStoryFeedList
        isShowHighlightedContent = settings.showHighlightedContent
    }

    fun setDigestValue(value: String?) {
        digestValue = value
    }

    fun getDigestValue(): String? = digestValue
}

class Settings(
    val firebaseSettings: FirebaseSettings,
    val myProperties: MyProperties,
    val activeWidgetUsageList: String,
    val activeStoryFeedList: String?,
    val showHighlightedContent: Boolean
)

class FirebaseSettings(var tenantProperties: TenantProperties, var graphUrl: String, var urlParams: List<UrlParam>)

class TenantProperties(var siteUrl: String, var siteName: String)

/** One row of the URL parameter table: the list and query kept for (contentType, requestType). */
class UrlParam(val contentType: String, val requestType: String, val listTitle: String, val query: String)

/** The signed-in user's properties; settings.json stands in for the sign-in service. */
class MyProperties(var AccountId: String?)
