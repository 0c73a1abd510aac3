/*
 * Returns arr's JsonArray for the get_vod_streams action, forwarding api and strictRefresh
 * unchanged.
 */
package com.raldenia.plus

import com.google.gson.JsonArray

suspend fun CatalogRepository.vodStreams(api: String, strictRefresh: Boolean): JsonArray =
    arr(api, "get_vod_streams", strictRefresh)
