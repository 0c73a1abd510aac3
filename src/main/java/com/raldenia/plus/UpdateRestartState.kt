/*
 * Keeps one activation-and-catalog snapshot in a ViewModel; take returns it once, then clears it.
 */
package com.raldenia.plus

import androidx.lifecycle.ViewModel

class UpdateRestartState : ViewModel() {
    data class Snapshot(val activation: ActivationResponse, val catalog: Catalog)

    var snapshot: Snapshot? = null

    fun take(): Snapshot? {
        val current = snapshot
        snapshot = null
        return current
    }
}
