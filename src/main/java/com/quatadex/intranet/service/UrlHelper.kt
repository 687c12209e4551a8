package com.quatadex.intranet.service

import android.content.Context

import com.quatadex.intranet.JunoApplication

/**
 * Looks up the list and query kept in the settings for a request, and builds the SharePoint REST
 * paths, relative to the site (or to the web given as the second argument).
 */
object UrlHelper {

    /**
     * Returns arrayOf(listTitle, query) for (contentType, requestType), each {i} in the query
     * replaced by params[i] as plain text; an empty array when the settings have no such entry.
     */
    fun getURLParams(context: Context, contentType: String, requestType: String, params: Array<String>?, extra: Any?): Array<String> {
        val entry = (context.applicationContext as JunoApplication).firebaseSettings.urlParams
            .firstOrNull { it.contentType == contentType && it.requestType == requestType } ?: return emptyArray()
        var query = entry.query
        params?.forEachIndexed { i, value -> query = query.replace("{$i}", value) }
        return arrayOf(entry.listTitle, query)
    }

    fun getListByTitle(context: Context, web: String?, listTitle: String, query: String): String =
        list(web, listTitle) + "/items" + query

    fun getItemEndpoint(context: Context, web: String?, listTitle: String, query: String, id: String?): String =
        list(web, listTitle) + "/items($id)" + query

    fun getItemCount(context: Context, listTitle: String, folder: String): String =
        "_api/web/getfolderbyserverrelativeurl('Lists/$listTitle/$folder')?\$select=ItemCount"

    fun getRenderListDataAsStream(context: Context, web: String?, listTitle: String, query: String): String =
        list(web, listTitle) + "/RenderListDataAsStream" + query

    fun postInFolderEndpoint(context: Context, web: String?, listTitle: String): String =
        list(web, listTitle) + "/AddValidateUpdateItemUsingPath"

    fun createFolderEndpoint(context: Context, web: String?, listTitle: String, folder: String): String =
        list(web, listTitle) + "/rootfolder/folders/add('$folder')"

    fun getURLwithTimestamp(url: String): String =
        url + (if (url.contains("?")) "&" else "?") + "timestamp=" + System.currentTimeMillis()

    private fun list(web: String?, listTitle: String): String =
        web.orEmpty() + "_api/web/lists/getbytitle('$listTitle')"
}
