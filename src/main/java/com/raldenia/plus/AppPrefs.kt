/*
 * Stores the device identity, playback and language settings, parental controls, favorites, watch
 * progress and recently played items in one private SharedPreferences file. init must run before
 * any other member, because every accessor reads the lateinit prefs field, and Kotlin throws if it
 * is read before assignment. Simple settings each map to one key with a default value. Favorites
 * are kept as a string set, while progress and recents are serialized to JSON with Gson and
 * rewritten in full on every change. All writes use apply, so they are queued and not committed
 * before the call returns.
 */
package com.raldenia.plus

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AppPrefs {
    private val gson = Gson()
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) { prefs = context.getSharedPreferences("raldenia_plus", Context.MODE_PRIVATE) }
    fun code(): String? = prefs.getString("device_code", null)
    fun key(): String? = prefs.getString("device_key", null)
    /**
     * Both values go through one editor, so the code and key are applied together.
     */
    fun saveIdentity(code: String, key: String) = prefs.edit().putString("device_code", code).putString("device_key", key).apply()
    var activeListIndex: Int
        get() = prefs.getInt("active_list_index", 0)
        set(value) = prefs.edit().putInt("active_list_index", value).apply()
    var qualityPreference: String
        get() = prefs.getString("quality_preference", "lista") ?: "lista"
        set(value) = prefs.edit().putString("quality_preference", value).apply()
    var highBuffer: Boolean
        get() = prefs.getBoolean("high_buffer", true)
        set(value) = prefs.edit().putBoolean("high_buffer", value).apply()
    /**
     * The enum name is part of the key, so each MediaKind keeps its own flag, for example
     * catalog_alphabetical_LIVE.
     */
    fun alphabeticalCatalog(kind: MediaKind): Boolean = prefs.getBoolean("catalog_alphabetical_${kind.name}", false)
    fun setAlphabeticalCatalog(kind: MediaKind, enabled: Boolean) = prefs.edit().putBoolean("catalog_alphabetical_${kind.name}", enabled).apply()
    var language: String
        get() = prefs.getString("ui_language", "pt") ?: "pt"
        set(value) = prefs.edit().putString("ui_language", value).apply()
    var autoStart: Boolean
        get() = prefs.getBoolean("auto_start_on_boot", false)
        set(value) = prefs.edit().putBoolean("auto_start_on_boot", value).apply()
    var skipIntro: Boolean
        get() = prefs.getBoolean("skip_intro", false)
        set(value) = prefs.edit().putBoolean("skip_intro", value).apply()
    var introCompleted: Boolean
        get() = prefs.getBoolean("intro_completed", false)
        set(value) = prefs.edit().putBoolean("intro_completed", value).apply()
    var adultPinHash: String?
        get() = prefs.getString("adult_pin_hash", null)
        set(value) = prefs.edit().putString("adult_pin_hash", value).apply()
    var requireEntry: Boolean
        get() = prefs.getBoolean("require_entry", false)
        set(value) = prefs.edit().putBoolean("require_entry", value).apply()
    var showAdult: Boolean
        get() = prefs.getBoolean("show_adult", false)
        set(value) = prefs.edit().putBoolean("show_adult", value).apply()
    fun isFavorite(key: String): Boolean = favorites().contains(key)
    /**
     * Works on a mutable copy and returns the new state: true when the key was just added, false
     * when it was removed.
     */
    fun toggleFavorite(key: String): Boolean {
        val set = favorites().toMutableSet()
        val enabled = if (set.contains(key)) { set.remove(key); false } else { set.add(key); true }
        prefs.edit().putStringSet("favorites", set).apply()
        return enabled
    }
    /**
     * Copies the stored set with toSet, so callers never hold the instance that SharedPreferences
     * returned.
     */
    fun favorites(): Set<String> = prefs.getStringSet("favorites", emptySet())?.toSet() ?: emptySet()
    /**
     * Read, modify, then rewrite the whole map. An entry with the same key replaces the earlier
     * one.
     */
    fun saveProgress(entry: ProgressEntry) {
        val map = progressMap().toMutableMap()
        map[entry.key] = entry
        prefs.edit().putString("progress_json", gson.toJson(map)).apply()
    }
    fun removeProgress(key: String) {
        val map = progressMap().toMutableMap()
        map.remove(key)
        prefs.edit().putString("progress_json", gson.toJson(map)).apply()
    }
    /**
     * Any parse failure or null result counts as no progress, so a later saveProgress writes a map
     * holding only the new entry.
     */
    fun progressMap(): Map<String, ProgressEntry> {
        val raw = prefs.getString("progress_json", null) ?: return emptyMap()
        return runCatching { val t = object : TypeToken<Map<String, ProgressEntry>>() {}.type; gson.fromJson<Map<String, ProgressEntry>?>(raw, t) ?: emptyMap() }.getOrDefault(emptyMap())
    }
    fun clearProgress() = prefs.edit().remove("progress_json").apply()
    fun clearRecent() = prefs.edit().remove("recent_json").apply()
    fun clearRecentByKind(kind: MediaKind) {
        // clearing LIVE also clears EXTRA entries
        val filtered = recent().filterNot { it.kind == kind || (kind == MediaKind.LIVE && it.kind == MediaKind.EXTRA) }
        prefs.edit().putString("recent_json", gson.toJson(filtered)).apply()
    }
    fun clearProgressByKind(kind: MediaKind) {
        // Matches on the entry's spec.kind only. Unlike clearRecentByKind, clearing LIVE here
        // leaves EXTRA progress in place.
        val filtered = progressMap().filterValues { it.spec.kind != kind }
        prefs.edit().putString("progress_json", gson.toJson(filtered)).apply()
    }
    fun clearFavorites() = prefs.edit().remove("favorites").apply()
    /**
     * Keeps the identity, settings and PIN hash, and removes only progress, recents and favorites.
     */
    fun clearAllUserData() = prefs.edit().remove("progress_json").remove("recent_json").remove("favorites").apply()
    fun addRecent(spec: PlayerSpec) {
        val list = recent().toMutableList()
        // An item counts as the same when mediaId, kind and serverSlot all match. Replaying an
        // item at index 5 moves it to index 0.
        list.removeAll { it.mediaId == spec.mediaId && it.kind == spec.kind && it.serverSlot == spec.serverSlot }
        // recent entries are stored without a playback position
        list.add(0, spec.copy(startPositionMs = 0L))
        // Caps the list at 30 by dropping the oldest items from the end, so a 31st distinct item
        // evicts the last one.
        while (list.size > 30) list.removeAt(list.lastIndex)
        prefs.edit().putString("recent_json", gson.toJson(list)).apply()
    }
    fun recent(): List<PlayerSpec> {
        val raw = prefs.getString("recent_json", null) ?: return emptyList()
        // Unreadable JSON yields an empty list rather than an exception, as in progressMap.
        return runCatching { val t = object : TypeToken<List<PlayerSpec>>() {}.type; gson.fromJson<List<PlayerSpec>?>(raw, t) ?: emptyList() }.getOrDefault(emptyList())
    }
}
