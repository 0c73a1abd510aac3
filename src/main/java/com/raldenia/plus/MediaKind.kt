/*
 * Lists the kinds of entry a MediaItem can be.
 */
package com.raldenia.plus

enum class MediaKind { LIVE, VOD, SERIES, EPISODE, EXTRA }
