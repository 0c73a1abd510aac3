package com.raldenia.plus

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

// Loads the full VOD info and refreshes the detail page if it is still showing the same item.
internal suspend fun MainActivity.enrichVodDetail(
    page: LinearLayout,
    item: MediaItem,
    catalog: Catalog,
    info: Ref.ObjectRef<MediaItem>,
    showTrailer: Button,
    text: LinearLayout
) {
    // A timeout after 13 s yields null, and the page stays unchanged.
    val loaded = withTimeoutOrNull(13000L) { repo.vodInfo(catalog, item) }
    // The user may have moved on during the fetch, so a late reply must not overwrite another
    // page, item or catalog.
    if (page.isAttachedToWindow && currentRoute == "vod_detail" && currentVodDetailItem?.id == item.id && loaded != null && this@enrichVodDetail.catalog === catalog) {
        info.element = loaded
        currentVodDetailItem = loaded
        showVodDetailRenderInfo(text, info)
        showTrailer.visibility = if (info.element.trailer.isBlank()) View.GONE else View.VISIBLE
    }
}
