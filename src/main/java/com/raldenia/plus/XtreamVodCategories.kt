/*
 * Returns arr's JsonArray for the get_vod_categories action, forwarding api and strictRefresh
 * unchanged.
 */
package com.raldenia.plus

import com.google.gson.JsonArray

suspend fun CatalogRepository.vodCategories(api: String, strictRefresh: Boolean): JsonArray =
    arr(api, "get_vod_categories", strictRefresh)
