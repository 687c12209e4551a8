/*
 * Reads string resources through the application instance that onCreate sets.
 */
package com.quatadex.intranet.helper

import com.quatadex.intranet.JunoApplication

object LocalizationHelper {

    fun getLocalizedString(id: Int): String = JunoApplication.instance.getString(id)
}
