package com.quatadex.intranet.base

/** A reply whose fields nothing reads, such as the folder that createFolder made. */
class BaseModel
