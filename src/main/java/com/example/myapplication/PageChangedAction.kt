/*
 * Stores the reported page index on the activity and logs it; nothing is persisted.
 */
package com.example.myapplication

import android.util.Log

internal class PageChangedAction(private val activity: ControlActivity) : (Int) -> Unit {
    override fun invoke(page: Int) {
        activity.currentPageIndex = page
        Log.d("ControlActivity", "页面切换到: $page")
    }
}
