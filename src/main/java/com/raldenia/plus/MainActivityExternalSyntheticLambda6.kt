package com.raldenia.plus

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda6(
    val `f$0`: Ref.ObjectRef<*>,
    val `f$1`: List<*>,
    val `f$2`: TextView,
    val `f$3`: RecyclerView,
    val `f$4`: MainActivity,
    val `f$5`: Ref.ObjectRef<*>
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Callers must pass a String. Any other argument, null included, makes the cast throw.
        return MainActivity.`listing$lambda$58$lambda$44`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, obj as String)
    }
}
