/*
 * Reads a Parcelable extra with the typed call on Android 13 and later, and the deprecated untyped
 * call on older versions, where clazz is ignored.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Build
import android.os.Parcelable

object IntentExt {
    fun <T : Parcelable> getParcelableExtraCompat(intent: Intent, name: String, clazz: Class<T>): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(name, clazz)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<T>(name)
        }
    }
}
