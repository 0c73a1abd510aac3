package com.raldenia.plus

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Arguments go to listing$lambda$58$lambda$57 in field order with the clicked view last. Several
 * fields share a type, so a swapped pair still compiles but passes the wrong value.
 */
class MainActivityExternalSyntheticLambda3(
    val `f$0`: MainActivity,
    val `f$1`: MediaKind,
    val `f$2`: RecyclerView,
    val `f$3`: Button,
    val `f$4`: List<*>,
    val `f$5`: List<*>,
    val `f$6`: MainActivity.ListingState,
    val `f$7`: TextView,
    val `f$8`: List<*>,
    val `f$9`: String,
    val `f$10`: TextView,
    val `f$11`: List<*>,
    val `f$12`: LiveChannelPreview,
    val `f$13`: Ref.ObjectRef<*>,
    val `f$14`: Ref.ObjectRef<*>,
    val `f$15`: Catalog,
    val `f$16`: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.`listing$lambda$58$lambda$57`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, view)
    }
}
