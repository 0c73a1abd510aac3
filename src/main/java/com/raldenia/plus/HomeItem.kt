/*
 * Home menu entry pairing an integer icon and label with its route string.
 */
package com.raldenia.plus

data class HomeItem(val icon: Int, val label: String, val route: String)
