/*
 * Holds one subtitle track's URL and MIME type, with optional language and label.
 */
package com.raldenia.plus

data class ExternalSubtitle(
    val url: String,
    val mimeType: String,
    val language: String = "",
    val label: String = ""
)
