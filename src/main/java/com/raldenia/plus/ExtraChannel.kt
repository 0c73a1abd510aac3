/*
 * Plain holder of four strings (nome, logo, link, grupo), each defaulting to empty.
 */
package com.raldenia.plus

data class ExtraChannel(
    val nome: String = "",
    val logo: String = "",
    val link: String = "",
    val grupo: String = ""
)
