package com.raldenia.plus

/** Descritor mínimo para o player abrir uma sessão Plus. */
data class PlayerSpec(
    val kind: MediaKind,
    val mediaId: String,
    val title: String,
    val subtitle: String = "",
    val artwork: String = "",
    val sources: List<PlayerSource>,
    val favoriteKey: String = "",
    val serverSlot: Int = 0,
    val startPositionMs: Long = 0L,
    val seriesId: String = "",
    val season: Int = 0,
)
