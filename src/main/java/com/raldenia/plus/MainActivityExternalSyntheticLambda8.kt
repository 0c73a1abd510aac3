package com.raldenia.plus

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda8(
    val `f$0`: MainActivity.ListingState,
    val `f$1`: String,
    val `f$2`: String,
    val `f$3`: MediaKind,
    val `f$4`: List<*>,
    val `f$5`: List<*>,
    val `f$6`: TextView,
    val `f$7`: List<*>,
    val `f$8`: String,
    val `f$9`: TextView,
    val `f$10`: Button,
    val `f$11`: List<*>,
    val `f$12`: RecyclerView,
    val `f$13`: LiveChannelPreview,
    val `f$14`: MainActivity,
    val `f$15`: Ref.ObjectRef<*>,
    val `f$16`: Ref.ObjectRef<*>,
    val `f$17`: Catalog,
    val `f$18`: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments follow field order with the view last. Four Strings, four Lists and two
        // TextViews share types, so a misordered argument still compiles and silently passes wrong
        // data.
        MainActivity.`listing$lambda$58$lambda$54`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, view)
    }
}
