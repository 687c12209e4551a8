/*
 * Only Id and Title of a story item are read from JSON.
 */
package com.quatadex.intranet.story.model

class StoryModel(val Id: Int, val Title: String?)
