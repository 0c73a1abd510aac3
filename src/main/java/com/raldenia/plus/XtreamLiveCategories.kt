/*
 * Returns arr's JsonArray for the get_live_categories action, forwarding api and strictRefresh
 * unchanged.
 */
package com.raldenia.plus

import com.google.gson.JsonArray

suspend fun CatalogRepository.liveCategories(api: String, strictRefresh: Boolean): JsonArray =
    arr(api, "get_live_categories", strictRefresh)
