/*
 * Returns arr's JsonArray for the get_series_categories action, forwarding api and strictRefresh
 * unchanged.
 */
package com.raldenia.plus

import com.google.gson.JsonArray

suspend fun CatalogRepository.seriesCategories(api: String, strictRefresh: Boolean): JsonArray =
    arr(api, "get_series_categories", strictRefresh)
