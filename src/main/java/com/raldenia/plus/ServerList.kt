/*
 * Holds a slot number, a nome and a link, each with a default value.
 */
package com.raldenia.plus

data class ServerList(val slot: Int = 0, val nome: String = "Lista", val link: String = "")
