package com.raldenia.plus

// Builds the watch-history view: channels come from the recent list, while movies
// and episodes come from the resume-position store, newest first. Episodes are
// grouped into series by server slot and series id, falling back to the title
// when the series id is blank.
object WatchHistory {

    data class Snapshot(
        val channels: List<PlayerSpec>,
        val movies: List<ProgressEntry>,
        val series: List<Series>
    )

    data class Series(val title: String, val episodes: List<ProgressEntry>)

    fun snapshot(recent: List<PlayerSpec>, progress: Collection<ProgressEntry>): Snapshot {
        val watched = progress.sortedByDescending { it.updatedAt }
        val episodes = watched.filter { it.spec.kind == MediaKind.EPISODE }
        val series = episodes.groupBy {
            it.spec.serverSlot to it.spec.seriesId.ifBlank { "title:${it.spec.title}" }
        }.values.map { group -> Series(group.first().spec.title, group) }

        val channels = recent.filter { it.kind == MediaKind.LIVE || it.kind == MediaKind.EXTRA }
        val movies = watched.filter { it.spec.kind == MediaKind.VOD }

        return Snapshot(channels, movies, series)
    }
}
