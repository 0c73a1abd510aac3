/*
 * Fetches full VOD details for one catalog item through the activity's repository.
 */
package com.raldenia.plus

class VodResolver(
    private val activity: MainActivity,
    private val catalog: Catalog,
    private val item: MediaItem,
) {
    suspend fun resolve(): MediaItem {
        return activity.repo.vodInfo(catalog, item)
    }
}
