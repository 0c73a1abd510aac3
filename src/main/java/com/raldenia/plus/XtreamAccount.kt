package com.raldenia.plus

/** Xtream credentials. */
data class XtreamAccount(
    val base: String,
    val user: String,
    val pass: String,
    val original: String,
)
