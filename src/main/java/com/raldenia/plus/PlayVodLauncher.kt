/*
 * Starts VOD playback by resolving full metadata with an 18-second cap and dropping the launch if
 * the catalog or screen changed meanwhile. It then builds a PlayerSpec and picks the start from an
 * explicit position, saved progress or a resume prompt.
 */
package com.raldenia.plus

import android.view.View
import kotlinx.coroutines.withTimeoutOrNull

internal class PlayVodLauncher(
    private val activity: MainActivity,
    private val item: MediaItem,
    private val catalog: Catalog,
    private val owner: View,
    private val requestedPositionMs: Long?
) {
    suspend fun launch() {
        // Resolve the full item; fall back to the basic item on timeout.
        val meta = withTimeoutOrNull(18000) { activity.resolveVod(catalog, item) } ?: item
        // Cleared before the checks so each later return resets the flag.
        activity.playbackLaunching = false
        // The first child of content, or of root when content is null, must still be owner;
        // otherwise the user navigated away.
        if (activity.catalog !== catalog || activity.content?.getChildAt(0) ?: activity.root.getChildAt(0) !== owner) {
            return
        }
        if (!activity.previewAllowed) {
            return
        }
        val sources = activity.repo.vodSources(catalog, meta)
        val spec = PlayerSpec(
            MediaKind.VOD,
            item.id,
            item.name,
            activity.categoryName(item.categoryId, catalog.vodCategories),
            item.logo,
            sources,
            favoriteKey = activity.favoriteKey(item),
            serverSlot = catalog.server.slot
        )

        // An explicit position beats saved progress; negatives become zero.
        if (requestedPositionMs != null) {
            activity.launchPlayer(spec.copy(startPositionMs = requestedPositionMs.coerceAtLeast(0L)))
            return
        }

        val saved = AppPrefs.progressMap()["vod:${item.id}"]

        // Plays from the start with no entry, 30 seconds or less watched, or 90% of a known
        // duration reached; for example, 55 of 60 minutes passes the 54-minute mark.
        if (saved == null ||
            saved.positionMs <= 30_000L ||
            (saved.durationMs > 0 && saved.positionMs >= saved.durationMs * 0.9)
        ) {
            activity.launchPlayer(spec)
            return
        }

        // The first callback launches the unmodified spec, the second resumes at the saved
        // position.
        activity.showResumePrompt(
            "Continuar assistindo?",
            saved.positionMs,
            { activity.launchPlayer(spec) },
            { activity.launchPlayer(spec.copy(startPositionMs = saved.positionMs)) }
        )
    }
}
