/*
 * Returns arr's JsonArray for the get_series action, forwarding api and strictRefresh unchanged.
 */
package com.raldenia.plus

import com.google.gson.JsonArray

suspend fun CatalogRepository.seriesStreams(api: String, strictRefresh: Boolean): JsonArray =
    arr(api, "get_series", strictRefresh)
