/*
 * Turns a releases API JSON array into validated PlusRelease entries. Rows with an unmatched tag,
 * or marked draft or prerelease, are skipped. A matching row must carry exactly one APK asset
 * whose URL, size, digest and upload state all pass, or the whole parse fails with an IOException.
 */
package com.raldenia.plus

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException

object PlusReleaseFeed {
    const val API = "https://api.github.com/repos/example-owner/example-app/releases"
    const val DOWNLOAD = "https://github.com/example-owner/example-app/releases/download/"
    const val MAX_APK_BYTES = 256L * 1024L * 1024L
    private val tagPattern = "^telavip-plus-v(\\d+\\.\\d+\\.\\d+)-(\\d+)$".toRegex()
    private val hashPattern = "^sha256:([a-fA-F0-9]{64})$".toRegex()

    /**
     * Pairs the raw row count with the kept releases, so callers can tell an empty feed from one
     * whose rows were all skipped.
     */
    fun parse(json: String): Pair<Int, List<PlusRelease>> = try {
        val rows = JsonParser.parseString(json).asJsonArray
        rows.size() to rows.mapNotNull { it.asJsonObject.parseRow() }
    } catch (error: IOException) {
        throw error
    } catch (e: Exception) {
        throw IOException("Não foi possível interpretar a consulta de versões")
    }

    private fun JsonObject.parseRow(): PlusRelease? {
        val tag = get("tag_name")?.asString ?: return null
        val match = tagPattern.matchEntire(tag) ?: return null
        // An absent flag is not false, so it also skips the row.
        if (get("draft")?.asBoolean != false || get("prerelease")?.asBoolean != false) return null
        val code = match.groupValues[2].toLongOrNull()?.takeIf { it > 0L }
            ?: throw IOException("Número da versão inválido")
        // Zero assets, or several, named RaldeNiaPlus.apk reject the release.
        val asset = getAsJsonArray("assets")?.singleOrNull {
            it.asJsonObject.get("name")?.asString == "RaldeNiaPlus.apk"
        }?.asJsonObject ?: throw IOException("A publicação do Plus ainda não tem um APK válido")
        val url = asset.get("browser_download_url")?.asString
        // A missing size becomes 0 and so fails the range check below.
        val bytes = asset.get("size")?.asLong ?: 0L
        val sha256 = hashPattern.matchEntire(
            asset.get("digest")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
        )?.groupValues?.get(1)?.lowercase()
        if (url != "$DOWNLOAD$tag/RaldeNiaPlus.apk" || bytes !in 1L..MAX_APK_BYTES ||
            sha256 == null || asset.get("state")?.asString != "uploaded"
        ) throw IOException("A publicação do Plus ainda não está pronta para instalação")
        // For a tag ending -v1.2.3-45, version is 1.2.3 and code 45.
        return PlusRelease(tag, match.groupValues[1], code, url, bytes, sha256)
    }
}
