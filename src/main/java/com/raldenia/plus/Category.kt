package com.raldenia.plus

/** A category of a list: its id as the server gives it and its display name. */
data class Category(val id: String, val name: String)
