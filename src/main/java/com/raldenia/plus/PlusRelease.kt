/*
 * One validated Plus release with its APK link, size and SHA-256.
 */
package com.raldenia.plus

data class PlusRelease(
    val tag: String,
    val version: String,
    val code: Long,
    val url: String,
    val bytes: Long,
    val sha256: String,
)
