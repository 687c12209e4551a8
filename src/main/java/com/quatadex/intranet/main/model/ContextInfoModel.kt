/*
 * The contextinfo reply; Gson fills FormDigestValue by its JSON name.
 */
package com.quatadex.intranet.main.model

class ContextInfoModel(val FormDigestValue: String?)
