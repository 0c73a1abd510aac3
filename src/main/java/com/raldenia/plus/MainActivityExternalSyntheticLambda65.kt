package com.raldenia.plus

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda65(
    val `f$0`: Ref.ObjectRef<*>,
    val `f$1`: Ref.ObjectRef<*>,
    val `f$2`: TextView,
    val `f$3`: RecyclerView,
    val `f$4`: MainActivity,
    val `f$5`: Catalog
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Only a non-null String is accepted. Anything else makes the cast throw before
        // search$lambda$7 runs.
        return MainActivity.`search$lambda$7`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, obj as String)
    }
}
