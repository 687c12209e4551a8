/*
 * Fetches a form digest with a POST to contextinfo, sent with the GENERAL headers and run
 * asynchronously; the callback receives a ContextInfoModel, whose FormDigestValue
 * JunoApplication.setDigestValue can store for later writes.
 */
package com.quatadex.intranet.main

import android.content.Context

import com.quatadex.intranet.main.model.ContextInfoModel
import com.quatadex.intranet.service.ConnectionHelper
import com.quatadex.intranet.service.enums.HeaderEnum
import com.quatadex.intranet.service.enums.ResourceEnum

import retrofit2.Callback

class MainService {

    companion object {

        /** Asks the site for a form digest, which write requests send. */
        fun getContextInfo(context: Context, callback: Callback<ContextInfoModel>) {
            ConnectionHelper.sharedInstance().getApi(ResourceEnum.SHAREPOINT, context, HeaderEnum.GENERAL).getContextInfo()
                .enqueue(callback)
        }
    }
}
