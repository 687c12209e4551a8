package com.quatadex.intranet.service.enums

/** The set of headers a request sends: reads, batches, writes with a digest, and item updates. */
enum class HeaderEnum {
    GENERAL,
    BATCH,
    DIGEST,
    UPDATE
}
