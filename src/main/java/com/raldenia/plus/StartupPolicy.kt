/*
 * Picks the startup route: a restored "entry" or "intro" route wins; otherwise AUTOMATIC requires
 * a non-first access with the intro completed and skipIntro set, else INTRO.
 */
package com.raldenia.plus

object StartupPolicy {
    fun route(firstAccess: Boolean, introCompleted: Boolean, skipIntro: Boolean, restoredRoute: String?): Route =
        when {
            restoredRoute == "entry" -> Route.ENTRY
            restoredRoute == "intro" -> Route.INTRO
            !firstAccess && introCompleted && skipIntro -> Route.AUTOMATIC
            else -> Route.INTRO
        }
    enum class Route { INTRO, ENTRY, AUTOMATIC }
}
