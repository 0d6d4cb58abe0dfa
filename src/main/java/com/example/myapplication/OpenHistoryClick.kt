/*
 * Click handler that starts FocusHistoryActivity from the given FocusActivity using an explicit
 * intent.
 */
package com.example.myapplication

import android.content.Intent

internal class OpenHistoryClick(private val activity: FocusActivity) :
    Function0<Unit> {
  override fun invoke() {
    val intent = Intent(activity, FocusHistoryActivity::class.java)
    activity.startActivity(intent)
  }
}
