package com.raldenia.plus

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

// Any failure except cancellation yields an empty info object.
suspend fun CatalogRepository.information(api: String): JsonObject =
    try {
        json(api, 25L).asJsonObject
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation propagates instead of becoming an empty object.
        if (e is CancellationException) throw e
        JsonObject()
    }
